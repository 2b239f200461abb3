package com.branerix.component.client.widgets.navigation;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.widgets.events.CloseEnabledChangeEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;

public interface ISessionModel
{
    /**
     * Numbers of Sessions in the Model
     * 
     * @return SessionCount
     */
    int getSessionCount();
    
    /**
     * Session in the model on position sessionIndex
     * 
     * @param sessionIndex
     * @return Session
     */
    Session getSession(int sessionIndex);
    
    /**
     * Returns the GWT event HandlerRegistration type, not the web.bindery one returned by the menu
     * model.
     */
    HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler);
    
    /**
     * getId and getSessionId are declared as separate identifiers, so code should not use one in
     * place of the other.
     */
    public interface Session
    {
        /** Identifier of the session. */
        String getId();
        
        String getDisplayName();
        
        /**
         * Status
         * 
         * @return SessionStatus
         */
        SessionStatus getStatus();
        
        /**
         * Session Type
         * 
         * @return
         */
        SessionType getSessionType();
        
        /**
         * ID assigned to the session, by iCM
         * 
         * @return
         */
        String getSessionId();
        
        /**
         * In Case of an selected tab the selectedImage is used Otherwise the Image is shown
         * 
         * @return imageResource
         */
        ImageResource getSelectedImage();
        
        /**
         * Image
         * 
         * @return
         */
        ImageResource getImage();
        
        /**
         * If the Session is closable
         * 
         * @return
         */
        boolean isCloseEnabled();
        
        HandlerRegistration addCloseEnabledChangeHandler(CloseEnabledChangeEvent.Handler handler);
        
        boolean isHomeSession();
        
    }
    
}
