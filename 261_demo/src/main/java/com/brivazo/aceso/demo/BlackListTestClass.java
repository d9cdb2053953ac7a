/*
 * Declares a class whose one public method, test(), does nothing when called.
 */
package com.brivazo.aceso.demo;

public class BlackListTestClass {
    public void test() {};
}
