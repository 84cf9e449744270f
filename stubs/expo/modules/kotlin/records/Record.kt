/* Stand-in of the Expo Modules API's Record (a record that JavaScript passes in) and Field. */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field
