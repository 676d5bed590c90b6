package com.fenveto;

import org.nexage.sourcekit.vast.model.VASTModel;

/**
 * ExternalVastPlayback represents the implementation of physical playback of vast ad over cast device
 */
public abstract class ExternalVastPlayback {
    /**
     * Abstract class method to be implemented
     *
     * @param model    VastModel deserialized object
     * @param urlArray string array passed along with the model
     */
    public abstract void play(VASTModel model, String[] urlArray);
}
