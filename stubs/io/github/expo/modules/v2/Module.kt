/* Stand-in of the Expo Modules v2 Module: the host creates and defines it as any module. */
package io.github.expo.modules.v2

abstract class Module : expo.modules.kotlin.modules.Module()
