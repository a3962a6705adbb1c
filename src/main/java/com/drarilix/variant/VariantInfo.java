package com.drarilix.variant;

import com.android.internal.util.Preconditions;

import java.io.PrintWriter;
import java.util.Objects;

/**
 * Data class of variant code value.
 */
public class VariantInfo {
        /** Whether the value of {@link VariantInfo} is settable. */
        private final boolean mIsSettable;

        /** Variant key of {@link VariantInfo}. */
        private final String mKey;

        /** Variant value of {@link VariantInfo}. */
        private String mValue;

        /** Variant value candidates of {@link VariantInfo}. */
        private final String[] mCandidates;

        /** EOL parse info of {@link VariantInfo}, may be null. */
        private final EOLParseInfo mParseInfo;


    /**
     * Gives where a value sits in the EOL data: a byte offset, a start bit inside that byte, and a
     * bit count. None of these is range-checked.
     */
    public static class EOLParseInfo {
        /** Byte index of the value in the EOL data. */
        public final int mByteIndex;

        /** Start bit of the value within the byte. */
        public final int mBitStartIndex;

        /** Bit length of the value. */
        public final int mBitLength;

        public EOLParseInfo(int byteIndex, int bitStartIndex, int bitLength) {
            this.mByteIndex = byteIndex;
            this.mBitStartIndex = bitStartIndex;
            this.mBitLength = bitLength;
        }
    }

        /**
         * Generates a VariantInfo instance.
         *
         * @param key the unique human readable key of the variant info.
         * @param value variant value of key.
         * @param candidates valid values set for the variant.
         */
        public VariantInfo(String key, String value, boolean settable,
                           String[] candidates, EOLParseInfo parseInfo) {
            // Candidates are checked before the key and the value. With several bad arguments, the
            // candidates error is the one thrown.
            Objects.requireNonNull(candidates, "Value candidates of VariantInfo can not be null");
            Preconditions.checkArgument(candidates.length != 0,
                    "Value candidates of VariantInfo can not be empty");
            // The array is kept without a copy, so later changes by the caller show up in this
            // object.
            this.mCandidates = candidates;

            Objects.requireNonNull(key, "Variant key can not be null");
            this.mKey = Preconditions.checkStringNotEmpty(key,
                    "Variant key can not be empty");
            // The value is not checked against the candidates, so it can hold a string outside
            // that set.
            Objects.requireNonNull(value, "Variant value can not be null");
            this.mValue = Preconditions.checkStringNotEmpty(value,
                    "Variant value can not be empty");
            this.mIsSettable = settable;
            // parseInfo may be null. dump then leaves out the parseInfo block.
            this.mParseInfo = parseInfo;
        }

        /**
         * @return true when the variant value is settable
         */
        public boolean isSettable() {
            return mIsSettable;
        }

        /**
         * @return the variant key value
         */
        public String getKey() {
            return mKey;
        }

        /**
         * @return the variant value
         */
        public String getValue() {
            return mValue;
        }

        /**
         * @return the variant value candidates
         */
        public String[] getCandidates() {
            // This returns the stored array itself, not a copy.
            return mCandidates;
        }


        public EOLParseInfo getParseInfo() {
            return mParseInfo;
        }

        /**
         * Writes variant info to the given writer in a human-friendly form.
         */
        public void dump(PrintWriter pw) {
            pw.println("{");
            pw.println("  key: " + mKey+ ",");
            pw.println("  value: " + mValue + ",");
            pw.println("  settable: " + mIsSettable + ",");
            pw.println("  candidates: [");
            for (String candidate : mCandidates) {
                pw.println("    " + candidate + ",");
            }
            pw.println("  ]");
            // Without parse info, the object closes right after the candidates list.
            if (mParseInfo != null) {
                pw.println(",  parseInfo: {");
                pw.println("    byteIndex: " + mParseInfo.mByteIndex + ",");
                pw.println("    bitStartIndex: " + mParseInfo.mBitStartIndex + ",");
                pw.println("    bitLength: " + mParseInfo.mBitLength);
                pw.println("  }");
            }
            pw.println("}");
        }
    }
