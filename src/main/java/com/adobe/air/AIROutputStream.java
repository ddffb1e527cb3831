package com.adobe.air;

import java.io.IOException;
import java.util.Date;

/**
 * The stream of an .air/.airi/.airn package: the descriptor goes in at META-INF/AIR/application.xml.
 */
public class AIROutputStream extends ADTOutputStream
{
    @Override
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        super.addApplicationDescriptor(descriptor, sign);
        addData(descriptor.getBytes(), ADT.PATH_APP_DESCRIPTOR, new Date(), sign, true);
    }
}
