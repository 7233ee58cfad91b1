/*
 * Error type for state machine failures, built on ZalsaVanException.
 */
package com.zalsavan.fsm;

import com.zalsavan.exceptions.ZalsaVanException;

/**
 * StateMachineException - Exception for FSM operations.
 */
public class StateMachineException extends ZalsaVanException {
    
    public StateMachineException(String message) {
        // Both constructors pass false as the superclass's boolean argument.
        super(message, false);
    }
    
    public StateMachineException(String message, Throwable cause) {
        super(message, cause, false);
    }
}
