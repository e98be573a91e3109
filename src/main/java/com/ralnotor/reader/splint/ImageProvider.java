/*
 * Exposes the shared ImageProvider in this package by subclassing it unchanged.
 */
package com.ralnotor.reader.splint;

public class ImageProvider extends com.ralnotor.reader.ImageProvider {}
