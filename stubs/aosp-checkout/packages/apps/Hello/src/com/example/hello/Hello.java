// Test checkout source (stand-in checkout).
package com.example.hello;

import com.example.greeting.Greeting;

public final class Hello {
  public static void main(String[] args) {
    System.out.println(Greeting.greet("platform"));
  }
}
