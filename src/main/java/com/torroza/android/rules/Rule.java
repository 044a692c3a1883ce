/*
 * Fixed limits for sending the report: a batch of 10 items and one upload per 60 000 ms.
 */
package com.torroza.android.rules;

/**
 * When the report is sent.
 */
public class Rule
{
    // unreported failed requests or displays that make a batch
    public static int batchSize()
    {
        return 10;
    }

    // ms between two uploads of the report
    public static long reportFrequency()
    {
        return 60 * 1000;
    }
}
