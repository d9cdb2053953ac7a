// Test checkout source (stand-in checkout).
package com.example.greeting;

public final class Greeting {
  private Greeting() {}

  public static String greet(String name) {
    return "Hello, " + name + "!";
  }
}
