/*
 * Chooses which of the two fixed patterns DateUtils uses to format and parse.
 */
package com.aldaren.android;

enum DateFormatType {
    ISO8601,
    AMERICAN
}
