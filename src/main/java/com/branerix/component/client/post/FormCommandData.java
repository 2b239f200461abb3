package com.branerix.component.client.post;

public class FormCommandData extends WorkbenchData {
	// Overlay types always have protected, zero argument constructors.
	protected FormCommandData() {}
	
	public final native void setCmdId(String cmdId) /*-{ this.cmdId = cmdId; }-*/;
	
	public final native String getCmdId() /*-{ return this.cmdId; }-*/;
	
	public final native void setParameters(String parameters) /*-{ this.parameters = parameters; }-*/;
	
	public final native String getParameters() /*-{ return this.parameters; }-*/;
	
	public final native void setAck(boolean ack) /*-{ this.ack = ack; }-*/;
	
	public final native boolean getAck() /*-{ return this.ack; }-*/;
		
	// Creates an empty instance
	public static native FormCommandData create() 
	/*-{ 
		return {};
	}-*/;
}
