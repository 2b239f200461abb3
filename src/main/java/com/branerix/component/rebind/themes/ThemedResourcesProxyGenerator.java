package com.branerix.component.rebind.themes;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.TreeLogger.Type;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JPrimitiveType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ThemeDefault;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.ImageUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.vectomatic.dom.svg.ui.SVGResource;

/***********************************************************************\
 *  Generates a proxy class that implements a ThemedResources
 *  sub-interface. This class uses the Theme.getResource() function
 *  to get the correct resource object from the registered theme.
 *  
 *  The requested type must be an interface that extends
 *  {@link ThemedResources} and whose methods have no parameters:
 *  
 *     {@code Type0 my_rsrc_id0Resource();}
 *     {@code Type1 my_rsrc_id1Resource();}
 *  ...
 *     {@code TypeN my_rsrc_idNResource();}
 *  
 *  The supported return types are ImageResource, SVGResource, String and
 *  the primitive types. Methods returning String or a primitive type may be
 *  annotated with {@link ThemeDefault} to give the default value.
 \***********************************************************************/
public class ThemedResourcesProxyGenerator extends com.google.gwt.core.ext.Generator 
{
	/*******************************************************************\
	 * The generator implementation, holding the state of a single
	 * generation run.
	 \******************************************************************/
	private static final class Generator
	{
		private final TreeLogger m_logger;
		private final GeneratorContext m_context;
		private final TypeOracle m_typeOracle;
		private final JClassType m_themedResourcesType;
		private final JClassType m_imageResourceType;
		private final JClassType m_svgResourceType;
		private final JClassType m_stringType;
		
		public Generator(TreeLogger logger, GeneratorContext context) 
		{
			m_logger = logger;
			m_context = context;
			m_typeOracle = context.getTypeOracle();
	
			// get some generic resource types
	    	m_themedResourcesType = findType(ThemedResources.class);
			assert (m_themedResourcesType != null);
			m_imageResourceType = findType(ImageResource.class);
			assert (m_imageResourceType != null);
			m_svgResourceType = findType(SVGResource.class);
			assert (m_svgResourceType != null);		
			m_stringType = findType(String.class);
			assert (m_stringType != null);
		}
		
		public JClassType validateRequestedType(String typeName) throws UnableToCompleteException
		{
			JClassType requestedType = m_typeOracle.findType(typeName);
			
			// Check that the requested type is an interface
			if (requestedType.isInterface() == null)
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must be an interface");
				throw new UnableToCompleteException();
			}
			
			if (!requestedType.isAssignableTo(m_themedResourcesType.getErasedType()))
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must extend '" + m_themedResourcesType.getName() + "'");
				throw new UnableToCompleteException();
			}
			
			// All is well
			return requestedType;
		}
		
		public String generateProxy(JClassType interfaceType) throws UnableToCompleteException 
		{
			// Get the package name and class name
			String packageName = interfaceType.getPackage().getName();
			// For example, com.acme.Outer$MyRes in package com.acme gives
			// "Outer_MyRes_ThemeProxy", generated in the interface's own package.
			String className = interfaceType.getQualifiedSourceName().replace(packageName + ".", "").replace('.', '_').replace('$', '_') + "_ThemeProxy";
			
			// Create the type
			ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, className);
			factory.addImplementedInterface(interfaceType.getName());
			factory.addImport(Theme.class.getName());
			
			// Create the source-code
			PrintWriter printWriter = m_context.tryCreate(m_logger, packageName, className);
			if (printWriter != null) {
				
				// Initialize the file
				SourceWriter writer = factory.createSourceWriter(m_context, printWriter);
				// The map is keyed by name, so a name declared in several interfaces of the
				// hierarchy yields one entry and one generated method.
				Map<String, JMethod> methods = getResourceMethods(m_logger, interfaceType);
				if (methods == null) {
					m_logger.log(Type.ERROR, "Type '" + interfaceType.getQualifiedSourceName() + "' is not a valid themed resource type.");
					throw new UnableToCompleteException();
				}
				
				// Iterate over the methods in the interface
				for (JMethod method : methods.values())
				{
					String defaultExpression = getDefaultValueExpression(method);
					
					// Get the resource identifier for the theme system
					String resourceId = ThemedResourcesProxyGenerator.getResourceIdentifier(method);
					
					/************************************************
					 * Iterate over the methods, annotate them with @Override
					 * and provide code which implements them
					 ************************************************/
					writer.println("@Override");
	
					// Write method signature
					writer.println("public %s %s() { ", method.getReturnType().getQualifiedSourceName(), method.getName());
					writer.indent(); {
						
						// Each getter asks the registered theme for the value under its id. The
						// default expression is evaluated and passed on every call.
						writer.println("return Theme.getResource(\"%s\", %s);", escape(resourceId), defaultExpression);
						
					} writer.outdent();
					writer.println("}");
				}
				
				writer.commit(m_logger);
			}
			
			return factory.getCreatedClassName();
		}
	
		/**
		 * Gets code that generates a default value instance of the method's
		 * return type.
		 * 
		 * @param method Resource getter method
		 * @return Some Java source code that returns default value
		 */
		private String getDefaultValueExpression(JMethod method) throws UnableToCompleteException
		{		
			// Return a default instance of the type
			JType type = method.getReturnType();
			
			// get the @ThemeDefault annotation if present
			ThemeDefault defaultAnnotation = method.getAnnotation(ThemeDefault.class);
	
			// Image and SVG defaults reference constants in ImageUtils by name. The asserts only
			// check at generation time that those constants are set.
			if (type == m_imageResourceType)
			{
				if (defaultAnnotation != null) {
					m_logger.log(Type.WARN, "Ignoring @ThemeDefault annotation for type ImageResource");
				}
				assert (ImageUtils.TRANSPARENT_1X1_GIF_URL != null);
				return ImageUtils.class.getName() + ".TRANSPARENT_1X1_GIF_URL";
			}
			else if (type == m_svgResourceType)
			{
				if (defaultAnnotation != null) {
					m_logger.log(Type.WARN, "Ignoring @ThemeDefault annotation for type SVGResource");
				}
				assert (ImageUtils.EMPTY_SVG != null);
				return ImageUtils.class.getName() + ".EMPTY_SVG";
			}
			else if ((type instanceof JPrimitiveType))
			{
				if (defaultAnnotation == null) {
					// Without an annotation, the value a field of that type starts with is used,
					// such as 0 for int or false for boolean.
					// The cast keeps the literal of byte, short and char from being boxed as Integer.
					return  "(" + type.getQualifiedSourceName() + ") " + ((JPrimitiveType) type).getUninitializedFieldExpression();
				}
				// Get the value of the annotation as an expression
				String defaultExpression = makePrimitiveValueExpression((JPrimitiveType) type, defaultAnnotation);
				if (defaultExpression == null) {
					m_logger.log(Type.ERROR, "Unable to infer default value for return type of '" + method.getName() +"'.");
		            throw new UnableToCompleteException();
				}
				return defaultExpression;
			}
			else if (type == m_stringType)
			{
				// Get the value of the annotation or an empty string
				String defaultValue = (defaultAnnotation != null ? defaultAnnotation.stringValue() : "");
				return '\"' + escape(defaultValue) + '\"';
			}
			
			// unknown type
			m_logger.log(Type.ERROR, "Unable to infer default value for return type of '" + method.getName() +"'.");
			throw new UnableToCompleteException();
		}
		
		/**
		 * Returns the source expression of the annotation value matching the
		 * given primitive type, or <code>null</code> if the type is not supported.
		 * 
		 * @param primitiveType the primitive type of the value
		 * @param defaultAnnotation the annotation holding the value
		 * @return the expression of the value
		 */
		private static String makePrimitiveValueExpression(JPrimitiveType primitiveType, ThemeDefault defaultAnnotation)
		{
			assert primitiveType != null;
			assert defaultAnnotation != null;
			
			// Primitive JNI signatures are a single character. void gives 'V', which matches no
			// case and yields null.
			String jni = primitiveType.getJNISignature();
			if (jni == null) {
				return null;
			}
			if (jni.length() == 1) {
				switch (jni.charAt(0)) {
				case 'B':
					return "(byte) (" + String.valueOf(defaultAnnotation.byteValue()) + ")";
				case 'C':
					// Wrapped in single quotes, with quotes, backslash, CR, LF and NUL escaped so
					// the emitted char literal compiles.
					return "'" + escapeCharacterLiteral(defaultAnnotation.charValue()) + "'";
				case 'D':
					return String.valueOf(defaultAnnotation.doubleValue());
				case 'F':
					return String.valueOf(defaultAnnotation.floatValue()) + "f";
				case 'I':
					return String.valueOf(defaultAnnotation.intValue());
				case 'J':
					return String.valueOf(defaultAnnotation.longValue()) + "L";
				case 'S':
					return "(short) (" + String.valueOf(defaultAnnotation.shortValue()) + ")";
				case 'Z':
					return String.valueOf(defaultAnnotation.booleanValue());
				}
			}
			return null;
		}
	
		private static String escapeCharacterLiteral(char literal)
		{
			// Only the characters listed below are escaped. Every other character, including tab,
			// is emitted unchanged.
			switch(literal) {
			case '"':
				return "\\\"";
			case '\'':
				return "\\'";
			case '\n':
				return "\\n";
			case '\r':
				return "\\r";
			case '\\':
				return "\\\\";
			case '\0':
				return "\\0";
			default:
				return String.valueOf(literal);
			}
		}
		
		/***********************************************************************\
		 *  UTILITY FUNCTIONS TO MAKE CODE MORE READABLE 
		 \***********************************************************************/
		private JClassType findType(Class<?> clazz)
		{
			return m_typeOracle.findType(getSourceName(clazz));
		}
		
		private static String getSourceName(Class<?> clazz)
		{
			return clazz.getName().replace('$', '.');
		}
	}
	
	/***********************************************************************\
	 * Actual interface implementation begins here
	 \***********************************************************************/
	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		
		// make sure the requested type is an interface which extends ThemedResources
		Generator generator = new Generator(logger, context);
		JClassType requestedType = generator.validateRequestedType(typeName);
		return generator.generateProxy(requestedType);
	}
	
	
	/**
	 * Resource methods cannot have parameters.
	 * 
	 * @param method The method to be tested
	 * @return True if the method can be a resource method
	 */
	public static boolean isValidResourceMethod(JMethod method)
	{
		// A varargs method always has at least one parameter, so both tests reject any method with
		// parameters.
		if (method.isVarArgs() || method.getParameters().length > 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a unique identifier for resource methods.
	 * 
	 * @param method The resource method
	 * @return The JSNI signature of the method followed by its return type signature
	 */
	public static String getResourceIdentifier(JMethod method)
	{
		// The JSNI signature names the declaring type and method, and the return type's JNI
		// signature follows ';'. An int getter therefore gives an id ending in ";I".
		return method.getJsniSignature() + ";" + method.getReturnType().getJNISignature();
	}
	
	/**
	 * Gets the ResourceMethods for the given resource type. If any of the methods
	 * has parameters then null is returned.
	 * 
	 * @param type The type for which to get resource methods
	 * @return Map&lt;method name, JMethod&gt; of resources methods for the resource type
	 */
	public static Map<String, JMethod> getResourceMethods(TreeLogger logger, JClassType type)
	{
		// Both callers pass interfaces, because type arguments and requested types are checked
		// with isInterface beforehand.
		assert type.isInterface() != null;
		
		Map<String, JMethod> methods = new HashMap<String, JMethod>();
		for (JClassType iface : type.getFlattenedSupertypeHierarchy())
		{
			for (JMethod method : iface.getMethods())
			{
				// One method with parameters anywhere in the hierarchy rejects the whole type, and
				// null is returned instead of a partial map.
				if (!isValidResourceMethod(method)) {
					logger.log(Type.WARN, "Method '" + method.getName() + "' in '" + type.getName() + "' cannot have any parameters.");
					return null;
				}
				methods.put(method.getName(), method);
			}
		}
		
		return methods;
	}
}
