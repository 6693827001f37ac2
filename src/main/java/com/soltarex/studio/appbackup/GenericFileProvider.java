/*
 * Empty subclass of FileProvider that behaves exactly as FileProvider does.
 */
package com.soltarex.studio.appbackup;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
