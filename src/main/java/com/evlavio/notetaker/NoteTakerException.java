package com.evlavio.notetaker;

/**
 *  An exception thrown by the NoteTaker Java extensions.
 **/
public class NoteTakerException extends Exception
{
    /**
     *  @param desc  a human-readable description of the error that occurred
     **/
    public NoteTakerException(String desc)
    {
        // The description becomes the exception's message.
        super(desc);
    }
}
