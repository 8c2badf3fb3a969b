/*
 * Generic Hibernate data-access base class. A subclass fixes the entity type as a type argument,
 * and the constructor reads that argument by reflection. Each operation then runs on the current
 * session of the injected session factory. setSessionFactory must be called before any data
 * method, because every one of them goes through getSessionFactory().getCurrentSession().
 */
package org.dranonix.tinymvc.persistence;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.dranonix.util.ParameterizedTypeUtil;

public abstract class HibernateDao<T, PK extends Serializable> implements
		IGenericDao<T, PK> {

	private SessionFactory sessionFactory;

	private final Class<T> persistentClass;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HibernateDao() {
		// The helper finds the parameterized supertype of the runtime class, and the first type
		// argument is cast to Class. For example, a subclass declared with User and Long yields
		// User.class.
		ParameterizedType paramType = ParameterizedTypeUtil
				.findParameterizedType(getClass());
		Type entityType = paramType.getActualTypeArguments()[0];
		persistentClass = (Class) entityType;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
    
    public Class<T> getPersistentClass() {
		return persistentClass;
	}

	@SuppressWarnings("unchecked")
	public T find(PK id) {
		// Session.get returns null when no row has this id.
		return (T) getSessionFactory().getCurrentSession().get(
				getPersistentClass(), id);
    }

    public List<T> findAll() {
    	Session session = getSessionFactory().getCurrentSession();
        return session.createCriteria(getPersistentClass()).list();
    }

	public void save(T entity) {
		Session session = getSessionFactory().getCurrentSession();
		session.save(entity);
	}

	public void update(T entity) {
		Session session = getSessionFactory().getCurrentSession();
		session.update(entity);
	}
	
	public void delete(T entity) {
		Session session = getSessionFactory().getCurrentSession();
		session.delete(entity);
    }

	public void merge(T entity) {
		Session session = getSessionFactory().getCurrentSession();
		session.merge(entity);
    }

	public void flush() {
		Session session = getSessionFactory().getCurrentSession();
		session.flush();
    }
}
