/*
 * Builds a DOM tree under a given root element from the events of a JSON pull parser, and can then
 * print that tree as XML. Context pulls each event in parse and passes it to the current
 * JsonState, which calls Context to add elements and returns the state for the next event. The
 * states share Context's stack of open elements and its pending key: each value becomes a child of
 * the stack top, named by that key. Call parse before printXml, or only the bare root is printed.
 */
package com.branerix.gwtui.server.util;

import com.branerix.erpln.util.XmlUtil;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class JsonToXmParser {
    
	/**
	 * This maps parser events to XML elements under the root. Events not listed in a state leave
	 * that state unchanged.
	 */
	private enum JsonState {
		INIT {
			// Events before the first START_OBJECT add no elements, and that object's members
			// become direct children of the root.
			JsonState nextState(Event aNext, Context ctx) {
				JsonState next = this;
				
				if (aNext == Event.START_OBJECT) {
					next = WAIT_FOR_KEY;
				}
				
				return next;
			}	
		},
		
		WAIT_FOR_KEY {
			JsonState nextState(Event aNext, Context ctx) {
				JsonState next = this;
				
				if (aNext == Event.KEY_NAME) {
					ctx.setKey();
					next = WAIT_FOR_VALUE;
				} else if (aNext == Event.VALUE_STRING) {
					ctx.emitKeyAndString();
				} else if (aNext == Event.VALUE_NUMBER) {
					ctx.emitKeyAndInt();
				} else if (aNext == Event.VALUE_TRUE || aNext == Event.VALUE_FALSE || aNext == Event.VALUE_NULL) {
					ctx.emitKeyAndLiteral(aNext);
				} else if (aNext == Event.START_OBJECT) {
					ctx.beginObject();
				} else if (aNext == Event.END_OBJECT || aNext == Event.END_ARRAY) {
				    // END_OBJECT and END_ARRAY both pop. The outermost object pushed nothing, so
				    // its closing event pops the root and leaves the stack empty.
				    ctx.endObject();
				}
				
				return next;
			}
		},
		
		WAIT_FOR_VALUE {
			JsonState nextState(Event aNext, Context ctx) {
				JsonState next = this;
				
				if (aNext == Event.VALUE_STRING) {
					ctx.emitKeyAndString();
					next = WAIT_FOR_KEY;
				} else if (aNext == Event.VALUE_NUMBER) {
					ctx.emitKeyAndInt();
					next = WAIT_FOR_KEY;
				} else if (aNext == Event.VALUE_TRUE || aNext == Event.VALUE_FALSE || aNext == Event.VALUE_NULL) {
					ctx.emitKeyAndLiteral(aNext);
					next = WAIT_FOR_KEY;
				} else if (aNext == Event.START_ARRAY || aNext == Event.START_OBJECT) {
					// {"a":[{"b":"x"}]} yields
					// <a><JsonArrayElement><b>x</b></JsonArrayElement></a> under the root.
					ctx.beginObject();
					next = WAIT_FOR_KEY;
				}
				
				return next;
			}			
		};
		
		abstract JsonState nextState(Event aNext, Context ctx);
	}
	
	public static Context newParser(JsonParser jsonParser, Element root) {
		return new Context(jsonParser, root);
	}
	
	static class Context {
	    private static final String JSON_ARRAY_ELEMENT = "JsonArrayElement";
		private JsonParser m_parser;
		/**
		 * A nested object or array that has no key of its own, such as an array item, gets this
		 * element name.
		 */
		private String m_key = JSON_ARRAY_ELEMENT;
		private Element m_root;
		private JsonState m_state = JsonState.INIT;
		private Deque<Element> m_stack = new ArrayDeque<>();
		
		public Context(JsonParser jsonParser, Element root) {
			super();
			m_parser = jsonParser;
			m_root = root;
			// Seeding the stack with the root gives top-level members the root as their parent.
			m_stack.push(root);
		}
		
		public void parse() {
			// Each event's returned state replaces m_state before the next event is read.
			while (m_parser.hasNext()) { 
				m_state = m_state.nextState(m_parser.next(), this); 
			}
		}
		
		private void setKey() { m_key = m_parser.getString(); }
		
		private void beginObject() { 
			// The new element is named by the pending key and stays the parent until its matching
			// END event pops it.
			final Element array = XmlUtil.createChildElement(m_stack.peek(), m_key);
			m_stack.push(array);
			m_key = JSON_ARRAY_ELEMENT;
		}
		
		private void emitKeyAndString() { XmlUtil.createChildElementWithText(m_stack.peek(), m_key, m_parser.getString()); }
		
		private void emitKeyAndLiteral(Event aEvent) {
			if (aEvent == Event.VALUE_NULL) {
				// null yields an empty element; true and false yield the text true or false.
				XmlUtil.createChildElement(m_stack.peek(), m_key);
			} else {
				XmlUtil.createChildElementWithText(m_stack.peek(), m_key, String.valueOf(aEvent == Event.VALUE_TRUE));
			}
		}
		
		/**
		 * The number is written as the JSON text has it, so 2.5 stays 2.5.
		 */
		private void emitKeyAndInt() { XmlUtil.createChildElementWithText(m_stack.peek(), m_key, m_parser.getString()); }
		
		private void endObject() {
		    m_stack.pop();
		    // Without this reset, in [{"b":"x"},{"b":"y"}] the second item would be named b, the
		    // last key of the first item, instead of JsonArrayElement.
		    m_key = JSON_ARRAY_ELEMENT;
		}
		
		void printXml() {
			try {
				// newTransformer with no stylesheet copies the DOM unchanged; both errors below
				// are only printed to standard error, not rethrown.
				final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			    transformer.transform(new DOMSource(m_root), new StreamResult(System.out));				
			} catch (TransformerFactoryConfigurationError e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		}
	}
}
