/*
 * Fixes TagUnion2 so that JointTag and UserToken are both plain strings.
 */
package com.belravan.UX.search;

public class TagUnion extends TagUnion2<String, String> { }
