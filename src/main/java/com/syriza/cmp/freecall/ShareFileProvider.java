/*
 * Empty subclass; all provider behavior is inherited from BaseFileProvider.
 */
package com.syriza.cmp.freecall;

import com.syriza.cmp.BaseFileProvider;

public class ShareFileProvider extends BaseFileProvider {
}
