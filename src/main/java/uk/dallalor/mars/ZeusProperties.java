/*
 * Holds an available-memory value in one lazily created shared instance; getInstance is
 * synchronized, so concurrent first calls get the same object.
 */
package uk.dallalor.mars;

public class ZeusProperties {

    public long availableMemory;

    private static ZeusProperties mInstance= null;

    protected ZeusProperties(){}

    public static synchronized ZeusProperties getInstance(){
        if(null == mInstance){
            mInstance = new ZeusProperties();
        }
        return mInstance;
    }
}
