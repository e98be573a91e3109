/*
 * Exposes the shared Reader activity in this package by subclassing it unchanged.
 */
package com.ralnotor.reader.splint;

public class Reader extends com.ralnotor.reader.Reader {}
