package com.android.studio.ml.designer.compose.preview.transform.utils

/** Explains how a Compose Preview is written for a Composable that takes parameters. */
private val PREAMBLE =
  """
@Preview annotation can't be added directly to Composables that have parameters.

For example, if you have a `@Composable` that takes as input user information like this:

```
@Composable
fun UserProfile(user: User) {
    Column {
      Text("Name: ${'$'}{user.name}")
      Text("Age: ${'$'}{user.age}")
    }
}
```

You can't add a @Preview annotation directly to the `UserProfile` function. Instead, you can can
create a separate function and call the `UserProfile` function with the necessary arguments.

For the example above, the code for a generated Compose Preview would look like this:

```
@Preview
@Composable
fun UserProfilePreview() {
  val user = User(name = "John", surname = "Doe", age = 20)
  UserProfile(user)
}
```
"""
