package com.adobe.air.ipa;

import com.adobe.air.SDKDamagedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The compiler of every non-interpreter iOS build: it takes the ABC code out of the SWFs, compiles
 * it with the SDK's compile-abc and links the objects with the AOT runtime libraries.
 */
public class HMAOTCompiler extends AOTCompiler
{
    public HMAOTCompiler(AOTCompilerOptions options) throws IOException
    {
        super(options);
    }

    @Override
    protected void executeTargetSpecificSteps()
            throws IOException, ProcessError, InterruptedException, SDKDamagedException
    {
        throw new UnsupportedOperationException("HMAOTCompiler.executeTargetSpecificSteps");
    }

    @Override
    protected void appendObjectFiles(ArrayList<String> oFileList)
    {
        for (File f : m_macOFiles)
            oFileList.add(f.getName());
    }

    @Override
    protected void appendRuntimeLibToCommand(ArrayList<String> args)
    {
        throw new UnsupportedOperationException("HMAOTCompiler.appendRuntimeLibToCommand");
    }

    @Override
    protected int getTotalStepCount()
    {
        throw new UnsupportedOperationException("HMAOTCompiler.getTotalStepCount");
    }
}
