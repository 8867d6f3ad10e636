/*
 * Static helpers that turn service configuration into maps and string functions. They filter an
 * output-domain map by a value prefix, and gather template texts from an XML resource named in the
 * instructions, then overlay any preloaded template objects. They also build replace functions
 * between the long and short forms of key headers, and prefix tests that classify keys. The only
 * shared state is the static header arrays and the script resource map.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.StreamHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RootConfigHelper {

  public static Map<String, List<String>> factorOutputCounterMap(Map<String, List<String>> interfaceOutputDomainMap)
  {
    // The result is an anonymous HashMap subclass whose instance initializer fills it, so the
    // returned map already holds one filtered copy per input entry.
    return new HashMap<String, List<String>>()
      {


      {
        Delegate.Action2<Map<String,List<String>>, Map<String,List<String>>>  addFromCount=new Delegate.Action2<Map<String,List<String>>, Map<String,List<String>>>() {

          @Override
          public void apply(Map<String,List<String>> i_parentMap, Map<String,List<String>> i_childMap) throws Exception {

            // Each list is copied into a new ArrayList holding only values that start with
            // "C:D[@G]:", so an entry with no matching values still appears, with an empty list.
            for(Map.Entry<String, List<String>> item:StreamHelper.AsStream(i_parentMap).ToArray(Map.Entry[]::new))
            i_childMap.put(item.getKey(), new ArrayList<String>
                  (StreamHelper.AsStream(item.getValue())
                                .Where(key -> key.startsWith("C:D[@G]:")
                                    )
                  ._items)
               );

          }
        };
        try {
          addFromCount.apply(interfaceOutputDomainMap, this);
        } catch (Exception e) {
          // a failed copy leaves the map as filled so far
        }
      }
      };
  }
  /**
   * returns if it is a key of script resource
   * @param key
   * @return
   */
  public static boolean getIsScriptKey(String key)
  {
    // A key counts as a script key purely by length: any five-character key passes, while "SqlSvr"
    // (six) does not.
    int length="_MANF".length();
    return key.length()==length;
  }

  /**
   * Maps a database kind to the query XML resource to load for it.
   */
  public static Map<String,String> scriptResourceKeyMap=new HashMap<String,String>(){

    {
      put("SqlSvr","SQLServerQueris4Index.xml");
      put("Oracle","OracleQueris4Index.xml");
    }
  };



  public static Map<String, List<String>> getIndexTextualTemplateMap(ServiceConfig i_serviceConfig) throws Exception
  {
    SAXReader saxReader= new SAXReader();
    Document document  =null;
    Reader reader=null;
    Map<String, List<String>> map =new HashMap<>();

    // A null or empty file name skips parsing, so the result then holds only the preloaded objects
    // below, if any.
    String configurationFileName = i_serviceConfig.SourceConfig.Instructions.get("JsonTemplate.xml");
    if(configurationFileName == null||configurationFileName.length() == 0)
      {
      }

    else
      {
      // The name is resolved against this class's resource path.
      reader = new BufferedReader(new InputStreamReader(RootConfigHelper.class.getResourceAsStream(configurationFileName)));
      try {
        // External general and parameter entities are switched off before reading.
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        document = saxReader.read(reader);
        Element root = document.getRootElement();
        List<Element> children = root.elements();
          for(Element child:children) {
            // Children sharing a name attribute are grouped in document order, for example two
            // children named "a" give a list of both texts.
            String key=child.attribute("name").getValue();
            if (!map.containsKey(key)) {
            map.put(key, new ArrayList<String>());
            }
          map.get(key).add(child.getText());
          }
      } finally {
        // The reader is closed even when parsing throws.
        reader.close();
      }
      }

    // Preloaded entries replace whole lists for matching keys rather than appending to them.
    if(i_serviceConfig.SourceConfig.InstructionObjects.containsKey("JsonTemplate.xml"))
      map.putAll((Map) i_serviceConfig.SourceConfig.InstructionObjects.get("JsonTemplate.xml"));
    return map;
  }

  public static Delegate.Func1<String,String> factorFuncReduceTextualWithHeader(Map<String, Map<String,String>>  textualReduceWithHeaderMap, boolean isReduce) throws Exception
  {
    // The nested maps are flattened once, when the function is built, so later changes to the map
    // are not seen.
    Map.Entry<String,String>[] textualReduceWithHeaderSet
    =StreamHelper.AsStream(  textualReduceWithHeaderMap )
   .SelectMany(item->StreamHelper.AsStream( item.getValue()  ))
   .ToArray(Map.Entry[]::new);

    return new Delegate.Func1<String,String>()
            {
            @Override
            public String apply(String value) throws Exception {
             // Replacements run in sequence on the running value, so text produced by one entry
             // can be matched by a later one. Reducing replaces each key with its value, and the
             // other direction replaces each value with its key.
             for(Map.Entry<String,String> item:textualReduceWithHeaderSet)
               if(isReduce)
                 value = value.replace(item.getKey(), item.getValue());
               else
                 value = value.replace(item.getValue(), item.getKey());
           return value;}
            };
  }

  public static Delegate.Func1<String,Boolean> factorFuncGetIsEntityKeyForCOUNT(Map<String, Map<String,String>>  textualReduceWithHeaderMap)
  {
    return new Delegate.Func1<String,Boolean>()
           {
           @Override
           public Boolean apply(String value) throws Exception {
             // The "COUNT:" inner map is looked up on every call. A value matches if it starts
             // with either the key or the value of any entry.
             for(Map.Entry<String,String> item:textualReduceWithHeaderMap.get("COUNT:")
                 .entrySet()
                 )
               if(value.startsWith(item.getKey()))
                 return true;
               else if(value.startsWith(item.getValue()))
                 return true;

           return false;}
           };
  }

  static String[] levelUpDomainKeyHeaders=new String[]{"+[","X["};
  // if it starts with one of these headers, it is a levelup key
  public static boolean getIsEntityKeyForLEVELUP(String value){
         for(String item:levelUpDomainKeyHeaders)
           if(value.startsWith(item))
             return true;
       return false;
     }


  // keeps the entries whose key starts with "[" or "COUNT:"
  public static Map<String, String> getResponseFixture_OutputSymbolRedirect(Map<String, String> translates) throws Exception {
    return StreamHelper.AsStream(translates)
       .Where(item->{String key=item.getKey(); return key.startsWith("[")||key.startsWith("COUNT:");}).ToDictionary();
     }

  /**
   * Keeps only translations whose keys have no entry in the redirect map.
   */
  public static Map<String, String> getInternalPlaceHolderRedirectMap(Map<String, String> translates,Map<String,String> redirects) throws Exception {
    return StreamHelper.AsStream(translates)
       .Where(item->!redirects.containsKey(item.getKey())).ToDictionary();
     }

  /**
   * Values starting with "!" are treated as equivalents leaders.
   */
  static String[] equivalentsLeaderHeaders=new String[]{"!"};
    public static boolean getIsEquivalentsLeader(String value){
      for(String item:equivalentsLeaderHeaders)
       if(value.startsWith(item))
           return true;
      return false;
    }


}
