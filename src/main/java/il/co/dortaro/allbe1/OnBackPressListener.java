package il.co.dortaro.allbe1;

/**
 * Implemented by a function's fragment: it decides whether its screen may be left.
 */
public interface OnBackPressListener {
    /**
     * @return true when leaving is allowed.
     */
    boolean onBackPressed();

    /**
     * Called instead of leaving when onBackPressed returned false, to tell the user why.
     */
    void onBackPressNotPossible();
}
