/*
 * Picks, from a set of candidate domain lists, the one that best matches the domains found in a
 * sample, and can turn that choice back into sample items or a map key. Every entry point ends in
 * the string-based ReduceDefinition. The generic overloads first turn sample items into domain
 * strings with getDomain, or with the Domain field for TagUnion. The map-based overloads drop the
 * keys and pass the String[] values on as candidates. Cast2Package then maps the chosen definition
 * back to sample items, and ReduceKey2 finds a key whose array fits inside it; the class holds no
 * state.
 */
package com.belravan.UX.search;

import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.Enumerable;
import com.belravan.sys.tools.Linq.IGrouping;

import java.util.Arrays;
import java.util.Map;

public class DomainClusterHelper
{
    // Groups the definitions by how many domains they share with the sample, keeps the best scoring group
    // and returns its smallest definition.
    public static Iterable<String> ReduceDefinition(final Iterable<String> sample, Iterable<Iterable<String>> definitions) throws Exception
    {
        // Each definition is scored by its overlap with the sample. A group is dropped when its
        // score is 0, or when every member is longer than the sample. Example: sample {a,b,c} with
        // definitions {a,b}, {a,b,x,y} and {c} scores 2, 2 and 1. Both groups survive, group 2
        // wins, and {a,b} is returned as its shorter member.
        IGrouping<Integer, Iterable<String>>[] sampleScoreGroup = StreamHelper.AsStream(definitions)
                .GroupBy(new Delegate.Func1<Iterable<String>, Integer>()
                {
                    public Integer apply(Iterable<String> d)
                    {
                        // The score counts the elements of the sample intersected with d, so extra
                        // domains in d do not lower it.
                        return Enumerable.Count(StreamHelper.AsStream(sample).Intersect(d)._items);
                    }
                })
                .Where(new Delegate.Func1<IGrouping<Integer, Iterable<String>>, Boolean>()
                {
                    public Boolean apply(IGrouping<Integer, Iterable<String>> g) throws Exception
                    {
                        // The sample is counted again for every group the filter visits.
                        final int sampleCount = Enumerable.Count(sample);
                        // At least one member must fit within the sample size, so the shortest
                        // member picked later never has more domains than the sample.
                        return 0 < g.Key() && StreamHelper.AsStream(g).Any(new Delegate.Func1<Iterable<String>, Boolean>()
                        {
                            public Boolean apply(Iterable<String> d)
                            {
                                return Enumerable.Count(d) <= sampleCount;
                            }
                        });
                    }
                })
                .ToArray(new IntFunction<IGrouping<Integer, Iterable<String>>[]>()
                {
                    public IGrouping<Integer, Iterable<String>>[] apply(int value)
                    {
                        // Java cannot create a generic array directly, so ToArray gets this raw
                        // IGrouping array factory.
                        return new IGrouping[value];
                    }
                });
        // Every group was filtered out, for example when nothing overlaps or definitions is empty;
        // callers get an empty list, not null.
        if (sampleScoreGroup.length == 0)
        {
            return Arrays.<String> asList();
        }
        // Ordering by key and then reversing puts the highest overlap first, and First takes that
        // group. Its members are then sorted by length, and FirstOrDefault yields the shortest.
        // The chosen group came from GroupBy and passed Any, so it is not empty here.
        return StreamHelper.AsStream(Enumerable.First(StreamHelper.AsStream(sampleScoreGroup).OrderBy(new Delegate.Func1<IGrouping<Integer, Iterable<String>>, Integer>()
        {
            public Integer apply(IGrouping<Integer, Iterable<String>> g)
            {
                return g.Key();
            }
        }, new IntFunction<IGrouping<Integer, Iterable<String>>[]>()
        {
            public IGrouping<Integer, Iterable<String>>[] apply(int value)
            {
                return new IGrouping[value];
            }
        }).Reverse()._items))
        .OrderBy(new Delegate.Func1<Iterable<String>, Integer>()
        {
            public Integer apply(Iterable<String> d)
            {
                return Enumerable.Count(d);
            }
        }, new IntFunction<Iterable<String>[]>()
        {
            public Iterable<String>[] apply(int value)
            {
                return new Iterable[value];
            }
        })
        .FirstOrDefault();
    }

    /**
     * Selects a definition by domain, then maps it back to sample items through Cast2Package with
     * the same getDomain, so the result follows the definition's order.
     */
    public static <T> Iterable<T> ReducePackage(Iterable<T> sample, Iterable<Iterable<String>> definitions, final Delegate.Func1<T, String> getDomain) throws Exception
    {
        return Cast2Package(sample, ReduceDefinition(sample, definitions, getDomain), getDomain);
    }

    public static Iterable<TagUnion> ReducePackage(Iterable<TagUnion> sample, Iterable<Iterable<String>> definitions) throws Exception
    {
        return ReducePackage(sample, definitions, new Delegate.Func1<TagUnion, String>()
        {
            public String apply(TagUnion t)
            {
                return t.Domain;
            }
        });
    }

    /**
     * Selects a definition from the map's value arrays and asks ReduceKey2 for a matching key. If
     * nothing is selected, an empty list goes on, and only an entry with an empty array can still
     * pass; otherwise the result is null.
     */
    public static <T, TKey> TKey ReduceKey(Iterable<T> sample, Map<TKey, String[]> definitionMap, Delegate.Func1<T, String> getDomain) throws Exception
    {
        return ReduceKey2(definitionMap, ReduceDefinition(sample, definitionMap, getDomain));
    }

    public static String ReduceKey(Iterable<TagUnion> sample, Map<String, String[]> definitionMap) throws Exception
    {
        return ReduceKey(sample, definitionMap, new Delegate.Func1<TagUnion, String>()
        {
            public String apply(TagUnion t)
            {
                return t.Domain;
            }
        });
    }

    /**
     * For each domain, in definition order, looks up the sample item whose getDomain compares
     * equal to it by compareTo. Lookups that come back null are removed by the second Where, so
     * the result can be shorter than the definition. Example: definition [x,y,z] with sample items
     * for z and x gives [itemX, itemZ].
     */
    public static <T> Iterable<T> Cast2Package(final Iterable<T> sample, Iterable<String> definition, final Delegate.Func1<T, String> getDomain) throws Exception
    {
        return StreamHelper.AsStream(definition)
                .Select(new Delegate.Func1<String, T>()
                {
                    public T apply(final String domain) throws Exception
                    {
                        return StreamHelper.AsStream(sample)
                                .Where(new Delegate.Func1<T, Boolean>()
                                {
                                    public Boolean apply(T t) throws Exception
                                    {
                                        return getDomain.apply(t).compareTo(domain) == 0;
                                    }
                                })
                                .SingleOrDefault();
                    }
                })
                .Where(new Delegate.Func1<T, Boolean>()
                {
                    public Boolean apply(T p) throws Exception
                    {
                        return p != null;
                    }
                })._items;
    }

    public static Iterable<TagUnion> Cast2Package(Iterable<TagUnion> sample, Iterable<String> definition) throws Exception
    {
        return Cast2Package(sample, definition, new Delegate.Func1<TagUnion, String>()
        {
            public String apply(TagUnion d) throws Exception
            {
                return d.Domain;
            }
        });
    }

    /**
     * Turns each sample item into its domain string before scoring.
     */
    public static <T> Iterable<String> ReduceDefinition(Iterable<T> sample, Iterable<Iterable<String>> definitions, final Delegate.Func1<T, String> getDomain) throws Exception
    {
        return ReduceDefinition(StreamHelper.AsStream(sample)
                .Select(new Delegate.Func1<T, String>()
                {
                    public String apply(T t) throws Exception
                    {
                        return getDomain.apply(t);
                    }
                })._items
                , definitions);
    }

    /**
     * Map keys are discarded here; each String[] value becomes one candidate definition, in the
     * map's iteration order.
     */
    public static <T, TKey> Iterable<String> ReduceDefinition(Iterable<T> sample, Map<TKey, String[]> definitionMap, final Delegate.Func1<T, String> getDomain) throws Exception
    {
        return ReduceDefinition(StreamHelper.AsStream(sample)
                .Select(new Delegate.Func1<T, String>()
                {
                    public String apply(T t) throws Exception
                    {
                        return getDomain.apply(t);
                    }
                })._items
                , StreamHelper.AsStream(definitionMap)
                .Select(new Delegate.Func1<Map.Entry<TKey, String[]>, Iterable<String>>()
                {
                    public Iterable<String> apply(Map.Entry<TKey, String[]> i) throws Exception
                    {
                        return StreamHelper.AsStream(i.getValue())._items;
                    }
                })._items
        );
    }

    public static Iterable<String> ReduceDefinition(Iterable<TagUnion> sample, Map<String, String[]> definitionMap) throws Exception
    {
        return ReduceDefinition(sample, definitionMap, new Delegate.Func1<TagUnion, String>()
        {
            public String apply(TagUnion t) throws Exception
            {
                return t.Domain;
            }
        });
    }

    // Picks the key of the largest definition whose domains are all contained in the given definition.
    public static <T, TKey> TKey ReduceKey2(Map<TKey, String[]> definitionMap, final Iterable<String> definition) throws Exception
    {
        // An entry passes when its intersection with definition is as large as its own array, so
        // all of its domains appear there. Example: definition {a,b,c} with K1→[a,b], K2→[a,b,c]
        // and K3→[a,d]: K1 and K2 pass, and ordering by length then reversing puts K2 first.
        Map.Entry<TKey, String[]> item = StreamHelper.AsStream(definitionMap)
                .Where(new Delegate.Func1<Map.Entry<TKey, String[]>, Boolean>()
                {
                    public Boolean apply(Map.Entry<TKey, String[]> i) throws Exception
                    {
                        return Enumerable.Count(StreamHelper.AsStream(i.getValue()).Intersect(definition)._items) == i.getValue().length;
                    }
                })
                .OrderBy(new Delegate.Func1<Map.Entry<TKey, String[]>, Integer>()
                {
                    public Integer apply(Map.Entry<TKey, String[]> i)
                    {
                        return i.getValue().length;
                    }
                }, new IntFunction<Map.Entry<TKey, String[]>[]>()
                {
                    public Map.Entry<TKey, String[]>[] apply(int value)
                    {
                        return new Map.Entry[value];
                    }
                })
                .Reverse()
                .FirstOrDefault();
        // When no entry passes, null is returned instead of a key.
        return item == null ? null : item.getKey();
    }

    /**
     * String-keyed shortcut with no sample step, for a caller that already holds the definition.
     */
    public static String ReduceKey(Map<String, String[]> definitionMap, Iterable<String> definition) throws Exception
    {
        return ReduceKey2(definitionMap, definition);
    }
}
