package com.obrovio.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers ({@link Pattern} syntax).
 */
public class Regex {

    /**
     * True when the expression is found anywhere in the text; anchor it with ^...$ to match the
     * whole text.
     */
    public static boolean validate(String regex, String text) {
        // The pattern is compiled on each call, and an invalid expression throws
        // PatternSyntaxException.
        return Pattern.compile(regex).matcher(text).find();
    }

    /**
     * Every match of the expression in the text, in order.
     */
    public static ArrayList<String> getMatches(String regex, String text) {
        ArrayList<String> matches = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // find() continues after each match; a pattern that can match empty text adds "" entries
        // and still moves on.
        while (matcher.find()) {
            matches.add(matcher.group());
        }
        return matches;
    }
}
