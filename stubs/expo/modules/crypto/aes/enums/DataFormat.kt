/* Stand-in of the expo-crypto package's output format: the value that DecryptOptions reads. */
package expo.modules.crypto.aes.enums

enum class DataFormat {
  BYTES,
}
