/*
 * Nested callback interfaces: the Action forms return nothing and the Func forms return a value,
 * and the digit gives the parameter count, with none for the bare names. Every apply declares
 * throws Exception, so callbacks may throw checked exceptions, which java.util.function types
 * cannot.
 */
package com.belravan.sys.tools;

public class Delegate
{

    public static interface Action
    {
        public void apply() throws Exception;
    }

    public static interface Action1<T>
    {
        public void apply(T t1) throws Exception;
    }

    public static interface Action2<T1, T2>
    {
        public void apply(T1 t1, T2 t2) throws Exception;
    }
    public static interface Action3<T1, T2,T3>
    {
        public void apply(T1 t1, T2 t2,T3 t3) throws Exception;
    }


    public static interface Func<R>
    {
        public R apply() throws Exception;
    }
    
    public static interface Func1<T, R>
    {
        public R apply(T t1) throws Exception;
    }

    public static interface Func2<T1, T2, R>
    {
        public R apply(T1 t1, T2 t2) throws Exception;
    }
    
    public static interface Func3<T1, T2,T3,R>
    {
        public R apply(T1 t1, T2 t2,T3 t3) throws Exception;
    }

    public static interface Func4<T1, T2, T3,T4, R>
    {
        public R apply(T1 t1, T2 t2,T3 t3,T4 t4) throws Exception;
    }
    
}
