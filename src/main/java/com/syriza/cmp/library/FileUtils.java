package com.syriza.cmp.library;

public class FileUtils {
}
