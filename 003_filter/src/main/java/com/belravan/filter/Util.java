/*
 * Static helpers: a main that prints one regex match result, a user check returning false, and an
 * empty add method.
 */
package com.belravan.filter;

public class Util {
    
    public static void main(String[] args) {
        System.out.println("sadaf".matches(".*Login.*|.*s.*"));
    }
    
    public static boolean isUserAccepted(String userName) {
        return false;
    }
    
    public static void addAcceptUser(String userName) {
        
    }
}
