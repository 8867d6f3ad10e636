/*
 * Mutable record of Symbol, JointTag, Domain and UserToken; DomainClusterHelper's TagUnion
 * overloads match on Domain.
 */
package com.belravan.UX.search;

public class TagUnion2<TJointTag, TUserToken> {

    public String Symbol;
    public TJointTag JointTag;
    public String Domain;
    public TUserToken UserToken;
}
