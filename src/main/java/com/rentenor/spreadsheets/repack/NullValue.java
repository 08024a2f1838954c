/*
 * A null sentinel object: it equals null or itself, hashes to 0, prints as "null", and clone
 * returns the same instance.
 */
package com.rentenor.spreadsheets.repack;

public final class NullValue {
   private NullValue() {
   }

   // the byte argument only selects this public constructor
   public NullValue(byte marker) {
      this();
   }

   @Override
   public final boolean equals(Object obj) {
      return obj == null || obj == this;
   }

   @Override
   public final int hashCode() {
      return 0;
   }

   @Override
   public final String toString() {
      return "null";
   }

   @Override
   protected final Object clone() {
      return this;
   }
}
