/*
 * Stand-in for Microsoft Clarity's LogLevel, which no package registry serves. Only the levels
 * that app.logging.ClarityLog uses, in rising order, with None last so that it silences all.
 */
package com.microsoft.clarity.models;

public enum LogLevel {
    Debug,
    Info,
    Warning,
    Error,
    None
}
