/*
 * Four enum constants with no fields or methods of their own.
 */
package com.belravan.UX.search;

public enum TermMatchRules
{
    QuestPartContainsIndexedTerm,
    QuestTermContainsIndexedTerm,
    QuestPartWithAllIndexedPart,
    QuestPartWithAnyIndexedPart
}
