package com.branerix.component.rebind.themes;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.TreeLogger.Type;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JConstructor;
import com.google.gwt.core.ext.typeinfo.JField;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.themes.ThemedResources;

import java.io.PrintWriter;
import java.util.Map;

/***********************************************************************\
 *  Takes a {@code Theme.Registrar} sub-interface and generates
 *  the code necessary to register the theme and fill in its resources.
 *  
 *  The input type must:
 *  - be an interface
 *  - extend only {@code Theme.Registrar&lt;M&gt;}
 *  
 *  The type parameter M class must have:
 *  - a no-arg non-private constructor that initializes the fields
 *  - a static method {@code String getId()}
 *  - a static method {@code String getName()}
 *  
 *  The non-private fields of M whose type is a {@code Theme.Resources}
 *  subclass, parameterized with a {@link ThemedResources} sub-interface,
 *  get a generated registrar. That registrar registers the
 *  {@link CssResource} methods of the class as styles and the other
 *  resource methods as themed resources under the resource id of the
 *  matching interface method (see {@link ThemedResourcesProxyGenerator}).
 \***********************************************************************/
public class ThemeRegistrarGenerator extends com.google.gwt.core.ext.Generator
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
		private final JClassType m_themeResourcesType;
		private final JClassType m_themeRegistrarType;
		private final JClassType m_themedResourcesType;
		private final JClassType m_cssResourceType;
		
		public Generator(TreeLogger logger, GeneratorContext context) 
		{
			m_logger = logger;
			m_context = context;
			m_typeOracle = context.getTypeOracle();

			JClassType themeResourcesType = findType(Theme.Resources.class);
			assert (themeResourcesType != null);
			m_themeResourcesType = themeResourcesType.getErasedType();
			
			m_themeRegistrarType = findType(Theme.Registrar.class);
			assert (m_themeRegistrarType != null);
			
			m_themedResourcesType = findType(ThemedResources.class);
			assert (m_themedResourcesType != null);
			
			m_cssResourceType = findType(CssResource.class);
			assert (m_cssResourceType != null);
		}
		
		/**
		 * Returns the theme type M taken from the Registrar type argument, not the requested
		 * interface. A failed check logs an error and throws UnableToCompleteException.
		 */
		public JClassType validateRequestedType(String typeName) throws UnableToCompleteException
		{
			JClassType requestedType = m_typeOracle.findType(typeName);
			
			// Check that the requested type is an interface
			if (requestedType.isInterface() == null)
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must be an interface");
				throw new UnableToCompleteException();
			}
			
			// Check that the requested type extends {@code Theme.Registrar}
			// and nothing else
			if (requestedType.getImplementedInterfaces().length != 1)
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must extend only '" + m_themeRegistrarType.getName() + "'");
				throw new UnableToCompleteException();
			}
			JClassType iface = requestedType.getImplementedInterfaces()[0];
			// Erased types are compared, so any parameterization of Theme.Registrar matches here.
			// The type argument is checked separately below.
			if (iface.getErasedType() != m_themeRegistrarType.getErasedType())
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must extend only '" + m_themeRegistrarType.getName() + "'");
				throw new UnableToCompleteException();
			}
			
			// Check the type parameter M
			JParameterizedType parameterizedType = iface.isParameterized();
			// A raw Theme.Registrar has no type argument, so no theme class can be found.
			if (parameterizedType == null)
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must provide a type parameter to '" + m_themeRegistrarType.getName() + "'");
				throw new UnableToCompleteException();
			}
			if (parameterizedType.getTypeArgs().length != 1)
			{
				m_logger.log(Type.ERROR, "Type '" + requestedType.getName() + "' must provide exactly one type parameter to '" + m_themeRegistrarType.getName() + "'");
				throw new UnableToCompleteException();
			}
			// M must give the static id and name used by the generated register(), and a
			// constructor that createTheme() can call.
			JClassType themeType = parameterizedType.getTypeArgs()[0];
			
			// Check the type M is a valid theme
			verifyIdMethod(themeType);
			verifyNameMethod(themeType);
			verifyDefaultConstructor(themeType);
			
			// All is well
			return themeType;
		}
		
		public String generateThemeRegistrar(JClassType themeType, String superType) throws UnableToCompleteException
		{
			// Get the package name and class name
			String packageName = themeType.getPackage().getName();
			// Nested names are flattened into one class name in the theme's package, followed by the
			// given super type with every character other than letters, digits and '_' turned into
			// '_'. For example, com.acme.Themes$Blue in package com.acme with no super type gives
			// "Themes_Blue_Registrar".
			String className = themeType.getQualifiedSourceName().replace(packageName + ".", "").replace('.', '_').replace('$', '_')
					+ (superType != null ? "_" + superType.replaceAll("[^A-Za-z0-9_]", "_") : "") + "_Registrar";
			String themeSourceName = themeType.getQualifiedSourceName();

			// Default to the Theme.Registrar<M> interface
			if (superType == null)
			{
				// generate() always passes the requested type name, so the generated class
				// implements the requested interface. This default applies only to a null caller
				// argument.
				superType = getSourceName(Theme.Registrar.class) + "<" + themeSourceName + ">";
			}
			
			// Create the type
			ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, className);
			factory.addImport(Theme.class.getName());
			factory.addImplementedInterface(superType);
			// The class also implements ThemeFactory<M> because it is passed as the factory
			// ("this") to Theme.registerTheme.
			factory.addImplementedInterface(getSourceName(Theme.ThemeFactory.class) + "<" + themeSourceName + ">");
			
			// Create the source-code
			PrintWriter printWriter = m_context.tryCreate(m_logger, packageName, className);
			// tryCreate returns null when this class was already generated in the current
			// compilation. The existing class name is then still returned below.
			if (printWriter != null) {
				
				// Initialize the file
				SourceWriter writer = factory.createSourceWriter(m_context, printWriter);
				
				/*************************************************
				 * void register(String... requiredThemes);
				 * 
				 * Register this theme and any required themes with the Theme
				 * class.  
				 *************************************************/
				writer.println("@Override");
				
				writer.println("public void register(String... requiredThemes) {"); writer.indent();
				// Depends on the static getId()/getName() that verifyIdMethod and verifyNameMethod
				// have already checked.
				writer.println("Theme.registerTheme(%s.getId(), %s.getName(), this, requiredThemes);", themeSourceName, themeSourceName);
				writer.outdent(); writer.println("}");
				
				/*************************************************
				 * {@code M} createTheme();
				 * 
				 * Create an instance of the theme.  
				 *************************************************/
				writer.println("@Override");
				
				writer.println("public %s createTheme() {", themeSourceName); writer.indent();
				// Depends on the non-private no-arg constructor that verifyDefaultConstructor
				// checked.
				writer.println("%s theme = new %s();", themeSourceName, themeSourceName);
				
				// iterate through the fields of the class
				for (JField field : themeType.getFields())
				{
					// check whether the field is a class
					JClassType classType = field.getType().isClass();
					if (classType != null)
					{
						// check whether the field type is themed resource
						String registrarName = generateResourcesRegistrar(classType);
						// A null result means the field is not a usable Theme.Resources subclass,
						// and the field is skipped.
						if (registrarName != null)
						{
							// Private fields cannot be accessed by the generated code
							if (field.isPrivate())
							{
								m_logger.log(TreeLogger.Type.WARN, "Ignoring field '" + field.getName() + "' because it is private.");
							}
							else
							{
								// The generated class lives in the theme's package, so
								// package-private, protected and public fields can all be read
								// here. Each field's resources are registered on the new theme
								// before it is returned.
								writer.println("%s.register(theme, theme.%s);", registrarName, field.getName());
							}
						}
					}
				}

				// Finish it all off
				writer.println("return theme;"); writer.outdent(); writer.println("}");
				writer.commit(m_logger);
			}
			
			return factory.getCreatedClassName();
		}

		/**
		 * Check that the theme type has the form:
		 * 
		 *     {@code static String getId()}
		 *     
		 * @param themeType The type of the theme
		 */
		private void verifyIdMethod(JClassType themeType) throws UnableToCompleteException
		{
			try
			{
				JMethod method = themeType.findMethod("getId", new JType[] {});
				if (method == null) {
					throw new UnableToCompleteException();
				}
				if (!method.isStatic()) {
					throw new UnableToCompleteException();
				}
				// Identity comparison with the oracle's String type is used, so the return type
				// must be exactly java.lang.String.
				if (method.getReturnType() != findType(String.class)) {
					throw new UnableToCompleteException();
				}
			}
			catch (UnableToCompleteException ex)
			{
				// Log this as an error
				m_logger.log(Type.ERROR, "Class '" + themeType.getName() + "' must have a static method 'String getId()'.");
				throw ex;
			}
		}
	
		/**
		 * Check that the theme type has the form:
		 * 
		 *     {@code static String getName()}
		 *     
		 * @param themeType The type of the theme
		 */
		private void verifyNameMethod(JClassType themeType) throws UnableToCompleteException
		{
			try
			{
				JMethod method = themeType.findMethod("getName", new JType[] {});
				if (method == null) {
					throw new UnableToCompleteException();
				}
				if (!method.isStatic()) {
					throw new UnableToCompleteException();
				}
				if (method.getReturnType() != findType(String.class)) {
					throw new UnableToCompleteException();
				}
			}
			catch (UnableToCompleteException ex)
			{
				// Log this as an error
				m_logger.log(Type.ERROR, "Class '" + themeType.getName() + "' must have a static method 'String getName()'.");
				throw ex;
			}
		}
		
		/**
		 * Check that the theme type has a non-private default constructor.
		 * 
		 * @param themeType The type of the theme
		 */
		private void verifyDefaultConstructor(JClassType themeType) throws UnableToCompleteException
		{
			try
			{
				// An empty parameter array looks up the no-arg constructor.
				JConstructor method = themeType.findConstructor(new JType[] {});
				if (method == null) {
					throw new UnableToCompleteException();
				}
				if (method.isPrivate()) {
					throw new UnableToCompleteException();
				}
			}
			catch (UnableToCompleteException ex)
			{
				// Log this as an error
				m_logger.log(Type.ERROR, "Class '" + themeType.getName() + "' must have a non-private default constructor.");
				throw ex;
			}
		}
		
		/**
		 * Generate a class which registers themed resources.
		 * If the {@code classType} does not extend {@code Theme.Resources}
		 * then null is returned. The {@code Theme.Resources} subclass must
		 * be a parameterized class of the form:
		 * <pre>
		 * 		public class PlainBlueResources extends Theme.Resources&lt;MyAppResources&gt;
		 * </pre>
		 * The type parameter must be an interface which extends {@link ThemedResources}.
		 * 
		 * @param classType The type of the theme resources class
		 * @return The name of the generated registrar class or null
		 */
		private String generateResourcesRegistrar(JClassType classType)
		{
			// first check that it is assignable to Theme.Resources
			if (!classType.isAssignableTo(m_themeResourcesType)) {
				return null;
			}
			
			// Extract the resources themed resources type parameter
			JClassType resourceType = null;
			// isAssignableTo only shows that Theme.Resources is a supertype. Walking the hierarchy
			// finds that supertype together with its type arguments.
			for (JClassType type : classType.getFlattenedSupertypeHierarchy())
			{
				if (type.getErasedType() == m_themeResourcesType)
				{
					resourceType = type;
					break;
				}
			}
			if (resourceType == null) {
				return null;
			}
			
			// Ensure the requested type is parameterized and has a type parameter
			JParameterizedType parameterizedResourceType = resourceType.isParameterized();
			if (parameterizedResourceType == null) {
				m_logger.log(Type.WARN, "Class '" + classType.getName() + "' implements '" + m_themeResourcesType.getName() + "' but is not parameterized.");
				return null;
			}
			if (parameterizedResourceType.getTypeArgs().length != 1) {
				m_logger.log(Type.WARN, "Class '" + classType.getName() + "' should parameterize '" + m_themeResourcesType.getName() + "' with exactly one type.");
				return null;
			}
			JClassType interfaceType = parameterizedResourceType.getTypeArgs()[0];
			// The type argument must be an interface extending ThemedResources. It supplies the
			// resource ids that the proxy generator uses.
			if (interfaceType.isInterface() == null || !interfaceType.isAssignableTo(m_themedResourcesType))
			{
				m_logger.log(Type.WARN, "Class '" + classType.getName() + "' should parameterize '" + m_themeResourcesType.getName() + "' with a sub-interface of '" + m_themedResourcesType.getName() + "'.");
				return null;
			}
			
			// Get the methods in the themed resources interface
			Map<String, JMethod> resourceMethods = ThemedResourcesProxyGenerator.getResourceMethods(m_logger, interfaceType);
			// Null means some method in the interface hierarchy takes parameters; the proxy
			// generator rejects such types too.
			if (resourceMethods == null) {
				m_logger.log(Type.WARN, "Type '" + interfaceType.getName() + "' is not a valid themed resource type.");
				return null;
			}
				
			// Get the package name and class name
			String packageName = classType.getPackage().getName();
			// Same naming scheme as the theme registrar; for example, PlainBlueResources gives
			// "PlainBlueResources_Registrar".
			String className = classType.getQualifiedSourceName().replace(packageName + ".", "").replace('.', '_').replace('$', '_') + "_Registrar";
			
			// Create the type
			ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, className);
			factory.addImport(Theme.class.getName());
			
			// Create the source-code
			PrintWriter printWriter = m_context.tryCreate(m_logger, packageName, className);
			// When several themes hold fields of the same resources class, the class is written
			// once, and later calls only return its name.
			if (printWriter != null) {
				
				// Initialize the file
				SourceWriter writer = factory.createSourceWriter(m_context, printWriter);
				
				/*************************************
				 * public static void register(Theme theme, PlainBlueResources resources)
				 *************************************/
				writer.println("public static void register(Theme theme, %s resources) {", classType.getQualifiedSourceName()); writer.indent();

				// Emit the assignment statements for resources
				for (JMethod resourceMethod : classType.getMethods())
				{
					if (ThemedResourcesProxyGenerator.isValidResourceMethod(resourceMethod))
					{
						// Check whether the method is a CssResource instead
						JClassType returnType = resourceMethod.getReturnType().isClassOrInterface();
						// Every CssResource getter is registered as a style, whatever its name. It
						// needs no matching interface method.
						if (returnType != null && returnType.isAssignableTo(m_cssResourceType))
						{
							writer.println("theme.registerStyle(resources.%s());", resourceMethod.getName());
						}
						else
						{
							// Find the corresponding interface method that provides 
							// the resource ID for the resource
							JMethod interfaceMethod = resourceMethods.get(resourceMethod.getName());
							if (interfaceMethod != null)
							{
								// Return types are compared by identity. A differing type would
								// register a value under an id whose signature names another type,
								// so the method is skipped with a warning.
								if (resourceMethod.getReturnType() != interfaceMethod.getReturnType())
								{
									m_logger.log(Type.WARN, "Ignoring method '" + resourceMethod.getName() + "' in '" + classType.getName() + "' because the return type differs from the method in '" + interfaceType.getName() + "'.");
									continue;
								}
								String resourceIdentifier = ThemedResourcesProxyGenerator.getResourceIdentifier(interfaceMethod);
								// Using the interface method's identifier lets the proxy's
								// Theme.getResource call with the same id find this value.
								writer.println("theme.registerResource(\"%s\", resources.%s());", resourceIdentifier, resourceMethod.getName());
							}
							// Check the return type is a type the interface extends (allows for aggregated bundles)
							else if (returnType != null && interfaceType.isAssignableTo(returnType))
							{
								Map<String, JMethod> methods = 	ThemedResourcesProxyGenerator.getResourceMethods(m_logger, returnType);
								if (methods != null)
								{
									for (JMethod method : methods.values())
									{
										String resourceIdentifier = ThemedResourcesProxyGenerator.getResourceIdentifier(method);
										// Ids come from the super-interface's own methods,
										// matching the ones the proxy computes from the flattened
										// hierarchy.
										writer.println("theme.registerResource(\"%s\", resources.%s().%s());", resourceIdentifier, resourceMethod.getName(), method.getName());
									}
								}
							}
						}
					}
				}
				
				// Finish of the file
				writer.outdent(); writer.println("}");
				writer.commit(m_logger);
			}
			
			return factory.getCreatedClassName();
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
			// Nested classes use '$' in binary names but '.' in source names, so Theme$Registrar
			// becomes Theme.Registrar for the oracle lookup.
			return clazz.getName().replace('$', '.');
		}
	}
	
	/***********************************************************************\
	 * Actual interface implementation begins here
	 \***********************************************************************/
	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		
		// extract the type to be generated
		Generator generator = new Generator(logger, context);
		JClassType themeType = generator.validateRequestedType(typeName);
		// The requested type name becomes the generated class's interface, so the result can be
		// assigned to the requested type.
		return generator.generateThemeRegistrar(themeType, typeName);	
	}
}
