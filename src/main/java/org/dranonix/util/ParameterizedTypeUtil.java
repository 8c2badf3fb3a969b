/*
 * Walks a class's superclass chain to find the first generic superclass declaration, so a class
 * subclassed more than once still reaches its type arguments.
 */
package org.dranonix.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型类型辅助类
 */
public final class ParameterizedTypeUtil {

	/**
	 * 从指定的类开始向上查找父类，返回第一个带泛型参数的父类类型，
	 * 例如：NoteDao extends HibernateDao&lt;Note, Long&gt;，返回HibernateDao&lt;Note, Long&gt;。
	 * 
	 * @param clazz 开始查找的类
	 * @return 带泛型参数的父类类型，没有时返回null
	 */
	public static ParameterizedType findParameterizedType(Class<?> clazz) {
		// Starts at clazz itself. For ArchiveNoteDao extends NoteDao extends HibernateDao<Note,
		// Long>, ArchiveNoteDao's superclass is plain, and NoteDao's yields HibernateDao<Note,
		// Long>.
		for(Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			Type superType = type.getGenericSuperclass();
			if(superType instanceof ParameterizedType) {
				return (ParameterizedType) superType;
			}
		}
		// Reached once getSuperclass returns null, past Object.
		return null;
	}

	private ParameterizedTypeUtil() {
	}
}
