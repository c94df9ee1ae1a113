package com.priraro.controller.core.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.config.common.NamedHandler;
import com.priraro.config.common.ProviderHelper;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.schema.spi.ControllerSchemaFactory;
import com.priraro.controller.schema.spi.common.ControllerMethodImpl;
import com.priraro.controller.schema.spi.common.ControllerParamImpl;
import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.controller.spi.ControllerParams;
import com.priraro.core.api.Injector;
import com.priraro.model.api.Resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Builds the schema of a controller interface as a client calls it, from the interface alone:
 * <ul>
 * <li>name: {@link NamedHandler#extractBestPossibleName(Method)}; path: {@code @Path}, else
 * {@link ControllerSchemaHelper#getDefaultPathForMethod(Method)}, after "/{target}/" for a
 * controller with supported targets;</li>
 * <li>HTTP method: a JAX-RS method annotation, else POST with form parameters, GET when
 * {@link ControllerSchemaHelper#isSafe(Method) safe}, PUT when idempotent, otherwise POST;</li>
 * <li>parameters ({@link ControllerSchemaHelper#extractParams}): the style and name of a JAX-RS
 * parameter annotation; else TEMPLATE when the path holds "{name}", QUERY for GET and DELETE,
 * and PLAIN (the body) otherwise.</li>
 * </ul>
 */
@Singleton
@Named("client")
public class ClientControllerSchemaFactory implements ControllerSchemaFactory {
	private static final String TARGET_PREFIX = "/{" + ControllerSchemaHelper.TARGET + "}/";

	@Inject
	private Injector injector;

	private ControllerSchemaHelper helper;

	private final Map<String, ControllerSchema> schemas = new ConcurrentHashMap<String, ControllerSchema>();

	@Override
	public ControllerSchema getControllerSchema(String interfaceClassName) {
		ControllerSchema result = schemas.get(interfaceClassName);
		if (null == result) {
			try {
				result = buildSchema(Class.forName(interfaceClassName));
			} catch (ClassNotFoundException e) {
				throw new PlatformRuntimeException("Unknown controller interface: " + interfaceClassName, e);
			}
			schemas.put(interfaceClassName, result);
		}
		return result;
	}

	private synchronized ControllerSchemaHelper getHelper() {
		if (null == helper) {
			ControllerSchemaHelper h = new ControllerSchemaHelper();
			injector.inject(h);
			helper = h;
		}
		return helper;
	}

	protected ControllerSchema buildSchema(Class<?> controllerClass) {
		ControllerSchemaHelper h = getHelper();
		Set<Class<? extends Resource>> targets = h.getSupportedResourceOf(controllerClass);
		ControllerSchemaImpl.Builder builder = ControllerSchemaImpl.getBuilder().interfaceClassName(controllerClass.getName());
		if (!targets.isEmpty()) {
			for (String type : h.getSupportedEntityTypeNames(targets)) {
				builder.supportedType(type);
			}
		}
		for (Method m : controllerClass.getMethods()) {
			if (m.getDeclaringClass() != Object.class && !m.isSynthetic()) {
				buildMethod(h, targets, m, builder.method());
			}
		}
		return builder.build();
	}

	private void buildMethod(ControllerSchemaHelper h, Set<Class<? extends Resource>> targets, Method m, ControllerMethodImpl.Builder mb) {
		Path pathAnno = m.getAnnotation(Path.class);
		String path = (null != pathAnno) ? pathAnno.value() : ControllerSchemaHelper.getDefaultPathForMethod(m);
		if (!targets.isEmpty()) {
			path = TARGET_PREFIX + (path.startsWith("/") ? path.substring(1) : path);
		}

		List<ControllerParams> params = new ArrayList<ControllerParams>();
		h.extractParams(targets, m, false, params);
		Annotation[][] annos = m.getParameterAnnotations();
		ControllerParam.STYLE[] styles = new ControllerParam.STYLE[params.size()];
		String[] names = new String[params.size()];
		boolean hasForm = false;
		for (int i = 0; i < params.size(); i++) {
			names[i] = params.get(i).getName();
			for (Annotation a : annos[i]) {
				if (a instanceof FormParam) { styles[i] = ControllerParam.STYLE.FORM; names[i] = ((FormParam) a).value(); }
				else if (a instanceof QueryParam) { styles[i] = ControllerParam.STYLE.QUERY; names[i] = ((QueryParam) a).value(); }
				else if (a instanceof PathParam) { styles[i] = ControllerParam.STYLE.TEMPLATE; names[i] = ((PathParam) a).value(); }
				else if (a instanceof MatrixParam) { styles[i] = ControllerParam.STYLE.MATRIX; names[i] = ((MatrixParam) a).value(); }
				else if (a instanceof HeaderParam) { styles[i] = ControllerParam.STYLE.HEADER; names[i] = ((HeaderParam) a).value(); }
			}
			hasForm |= ControllerParam.STYLE.FORM == styles[i];
		}

		ControllerMethod.METHOD httpMethod = null;
		for (Annotation a : m.getAnnotations()) {
			HttpMethod hm = a.annotationType().getAnnotation(HttpMethod.class);
			if (null != hm) {
				httpMethod = ControllerMethod.METHOD.valueOf(hm.value());
			}
		}
		if (null == httpMethod) {
			httpMethod = hasForm ? ControllerMethod.METHOD.POST
					: ControllerSchemaHelper.isSafe(m) ? ControllerMethod.METHOD.GET
					: ControllerSchemaHelper.isIdempotent(m) ? ControllerMethod.METHOD.PUT
					: ControllerMethod.METHOD.POST;
		}
		boolean noBody = ControllerMethod.METHOD.GET == httpMethod || ControllerMethod.METHOD.DELETE == httpMethod;

		for (int i = 0; i < params.size(); i++) {
			ControllerParams p = params.get(i);
			if (null == styles[i]) {
				styles[i] = (null != names[i] && path.contains("{" + names[i] + "}")) ? ControllerParam.STYLE.TEMPLATE
						: noBody ? ControllerParam.STYLE.QUERY : ControllerParam.STYLE.PLAIN;
			}
			ControllerParamImpl.Builder pb = mb.param().name(names[i]).style(styles[i])
					.optional(Boolean.TRUE.equals(p.isOptional())).type(p.getTypeName()).genericType(p.getGenericType());
			if (!p.getSupportedTypes().isEmpty()) {
				pb.supportedTypes(p.getSupportedTypes());
			}
			for (String typeName : p.getSupportedTypeNames()) {
				pb.supportedTypeName(typeName);
			}
			pb.build();
		}

		Class<?> returnClass = ControllerSchemaHelper.handledReference(m.getName(), m.getReturnType(),
				m.getGenericReturnType(), ControllerSchemaHelper.getMethodAnnotations(m));
		mb.name(NamedHandler.extractBestPossibleName(m)).originalName(m.getName())
				.description(ProviderHelper.getInstance().descriptionOf(m.getAnnotations()))
				.path(path).method(httpMethod)
				.returnClass(returnClass).returnType(ControllerSchemaHelper.getShortTypeName(returnClass))
				.genericReturnType(m.getGenericReturnType());
		Produces produces = m.getAnnotation(Produces.class);
		if (null != produces) {
			for (String mediaType : produces.value()) {
				mb.produces(mediaType);
			}
		}
		Consumes consumes = m.getAnnotation(Consumes.class);
		if (null != consumes) {
			for (String mediaType : consumes.value()) {
				mb.consumes(mediaType);
			}
		}
		mb.build();
	}
}
