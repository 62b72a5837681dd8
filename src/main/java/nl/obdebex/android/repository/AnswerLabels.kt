package nl.obdebex.android.repository

/**
 * The letters that label the possible answers of a toolbox question, by position: A for the
 * first answer, B for the second, and so on.
 */
class AnswerLabels {
    companion object {
        /**
         * Index 0 is A and 25 is Z; a 27th answer has no label and would index past the end.
         */
        val labels = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    }
}
