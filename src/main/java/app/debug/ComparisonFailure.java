/*
 * Provides an AssertionError that stores the expected and actual strings and builds its message
 * when asked, shortening both around where they differ. getMessage makes a fresh compactor with 20
 * characters of context on each call. The compactor finds the shared prefix first, then the shared
 * suffix, because the suffix scan stops at the prefix boundary. The differing middle of each
 * string is wrapped in brackets and surrounded by up to 20 characters of shared text, with "..."
 * where more was cut. Both results then go to ComparisonFormatter.format along with the original
 * message.
 */
package app.debug;

public class ComparisonFailure extends AssertionError {
    private String expected;
    private String actual;

    public ComparisonFailure(String message, String expected, String actual) {
        super(message);
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public String getMessage() {
        // A new compactor on each call means repeated getMessage calls redo the work and share no
        // state; super.getMessage() supplies the constructor's message.
        return (new ComparisonCompactor(20, this.expected, this.actual)).compact(super.getMessage());
    }

    /**
     * Holds the two strings and the prefix and suffix lengths computed by compact, so its helpers
     * must run only after findCommonPrefix and findCommonSuffix.
     */
    private static class ComparisonCompactor {
        private int contextLength;
        private String expected;
        private String actual;
        private int commonPrefixLength;
        /**
         * After findCommonSuffix this is one more than the number of matching tail characters; the
         * +1 terms in the helpers undo that.
         */
        private int commonSuffixLength;

        public ComparisonCompactor(int contextLength, String expected, String actual) {
            this.contextLength = contextLength;
            this.expected = expected;
            this.actual = actual;
        }

        private boolean expectedEqualsActual() {
            return this.expected.equals(this.actual);
        }

        private String compact(String message) {
            // When either string is null or the two are equal there is no difference to mark, so
            // both go to the formatter unchanged.
            if (this.expected != null && this.actual != null && !this.expectedEqualsActual()) {
                // Order matters: findCommonSuffix reads commonPrefixLength so that prefix and
                // suffix never overlap.
                this.findCommonPrefix();
                this.findCommonSuffix();
                String compactExpected = this.compactString(this.expected);
                String compactActual = this.compactString(this.actual);
                return ComparisonFormatter.format(message, compactExpected, compactActual);
            } else {
                return ComparisonFormatter.format(message, this.expected, this.actual);
            }
        }

        private String compactString(String source) {
            // The +1 restores the true end of the differing span. Example: expected "abc" and
            // actual "adc" give a prefix of 1 and a suffix field of 2, so substring(1, 2) is "b",
            // which becomes "[b]" and finally "a[b]c".
            String result = "[" + source.substring(this.commonPrefixLength, source.length() - this.commonSuffixLength + 1) + "]";
            if (this.commonPrefixLength > 0) {
                result = this.startContext() + result;
            }

            // The suffix field is at least 1 after findCommonSuffix, so this branch always runs;
            // endContext yields an empty string when the strings share no tail.
            if (this.commonSuffixLength > 0) {
                result = result + this.endContext();
            }

            return result;
        }

        private String startContext() {
            // Takes the last contextLength characters of the shared prefix from expected, since
            // the prefix is the same in both. A prefix of 25 with context 20 gives "..." plus
            // characters 5 to 24.
            int start = Math.max(0, this.commonPrefixLength - this.contextLength);
            String end = this.commonPrefixLength > this.contextLength ? "..." : "";
            return end + this.expected.substring(start, this.commonPrefixLength);
        }

        private String endContext() {
            // Takes up to contextLength characters of the shared suffix from expected, since both
            // strings end alike. It appends "..." when the real suffix is longer than
            // contextLength.
            int end = Math.min(this.expected.length() - this.commonSuffixLength + 1 + this.contextLength, this.expected.length());
            String context = this.expected.substring(this.expected.length() - this.commonSuffixLength + 1, end);
            context = context + (this.expected.length() - this.commonSuffixLength + 1 < this.expected.length() - this.contextLength ? "..." : "");
            return context;
        }

        private void findCommonPrefix() {
            // Counts matching characters from the start, bounded by the shorter string; the empty
            // body is intended because the loop header does all the work.
            for(this.commonPrefixLength = 0; this.commonPrefixLength < Math.min(this.expected.length(), this.actual.length()) && this.expected.charAt(this.commonPrefixLength) == this.actual.charAt(this.commonPrefixLength); ++this.commonPrefixLength) {
            }

        }

        private void findCommonSuffix() {
            int expectedSuffix = this.expected.length() - 1;

            int actualSuffix;
            // Walks both strings backwards in step while characters match, never below
            // commonPrefixLength in either string, so no character is counted in both prefix and
            // suffix.
            for(actualSuffix = this.actual.length() - 1; actualSuffix >= this.commonPrefixLength && expectedSuffix >= this.commonPrefixLength && this.expected.charAt(expectedSuffix) == this.actual.charAt(actualSuffix); --expectedSuffix) {
                --actualSuffix;
            }

            // expectedSuffix stops one before the first matched tail character, so this is the
            // true suffix length plus one, and 1 when nothing matches.
            this.commonSuffixLength = this.expected.length() - expectedSuffix;
        }
    }
}
