/*
 * Symbol settings: a placeholder map, a PartialSwitchs array, a DomainMatchRule defaulting to
 * QuestPartWithAnyIndexedPart, three per-domain maps and eleven boolean flags that each default to
 * true. DomainClusterFilterExistingMap stores functions that turn a TagUnion2 array into a map of
 * named FilterConfig objects, so each filter map is produced by calling the function.
 * EscapeFromHolder is the only method, and it hands its input and PlaceholderMap to
 * ObjectAccessor.EscapeFromDictionary.
 */
package com.belravan.UX.search.config.DTO;

import com.belravan.UX.search.TagUnion2;
import com.belravan.UX.search.TermMatchRules;
import com.belravan.sys.tools.Delegate;
import com.belravan.utils.ObjectAccessor;

import java.util.HashMap;
import java.util.Map;

public class SymbolConfig
{
    public Map<String, String> PlaceholderMap = new HashMap<String, String>();

    public String[] PartialSwitchs = new String[] {};

    public TermMatchRules DomainMatchRule = TermMatchRules.QuestPartWithAnyIndexedPart;

    public Map<String, String[]> DomainClusterInputDefineMap = new HashMap<String, String[]>();

    public Map<String, Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>> DomainClusterFilterExistingMap = new HashMap<String, Delegate.Func1<TagUnion2[], Map<String, FilterConfig>>>();

    public Map<String, Map<String, DomainConfig>> DomainClusterOutputDefineMap = new HashMap<String, Map<String, DomainConfig>>();

    public boolean IsIndexingJointTagsOfTermString = true;

    public boolean IsIndexingJointTagsOfTermObject = true;

    public boolean IsIndexingCOUNTEROfTERM = true;

    public boolean IsIndexingSCOREOfWORDHOT = true;

    public boolean IsIndexingSORTOfWORDHOT = true;
    
    public boolean IsIndexingCOUNTOfTERMSRC = true;

    public boolean IsIndexingSORTOfTERMSRC = true;

    public boolean IsCalcJoinCountOfClauses = true;

    public boolean IsCalcTermCountOfClauses = true;

    public boolean IsCalcJoinExistOfClausesDomain = true;

    public boolean IsCalcJoinExistOfDomainClauses = true;

    /**
     * PlaceholderMap is read on every call, so entries added to it later apply to later calls; the
     * result itself comes wholly from ObjectAccessor.EscapeFromDictionary.
     */
    public String EscapeFromHolder(String unescape)
    {
        return ObjectAccessor.EscapeFromDictionary(unescape, PlaceholderMap);
    }

}
