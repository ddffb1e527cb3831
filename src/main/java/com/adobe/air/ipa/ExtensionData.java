package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the AOT compilers need to know of one native extension: its id, the native symbols it
 * exports and its ABC files. Serializable, because it travels inside AOTCompilerOptions.
 */
public class ExtensionData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String id;
    public List<String> exportedSymbols = new ArrayList<String>();
    public List<File> abcs = new ArrayList<File>();
}
