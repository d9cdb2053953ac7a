// Stand-in for the IDE's sign-in feature (com.google.gct.login2): the access a sign-in asks for.
package com.google.gct.login2

enum class OAuthScope { Aida, CloudPlatform, Firebase }
