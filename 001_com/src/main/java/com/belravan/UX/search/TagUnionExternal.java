/*
 * Extends raw TagUnion2, so inherited JointTag and UserToken are typed Object.
 */
package com.belravan.UX.search;

public class TagUnionExternal<T> extends TagUnion2 {

    public String Input;
    public int JointTagHashKey;
    public T UserTokenExternal;
}
