/* Stand-in of the Expo Modules API's Either (a value of one of two types) and OptimizedRecord. */
package expo.modules.kotlin.types

class Either<FirstType, SecondType>

@Target(AnnotationTarget.CLASS)
annotation class OptimizedRecord
