/*
 * Holds the options record for a decrypt call, where output defaults to the bytes format and
 * additional data is either a byte array or a string and defaults to null.
 */
package expo.modules.crypto.aes.records

import expo.modules.crypto.aes.enums.DataFormat
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Either
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
class DecryptOptions : Record {
  @Field
  val output: DataFormat = DataFormat.BYTES

  @Field
  val additionalData: Either<ByteArray, String>? = null
}
