/*
 * CRUD contract for entity type T keyed by a serializable id PK, which HibernateDao implements
 * with Hibernate sessions.
 */
package org.dranonix.tinymvc.persistence;

import java.io.Serializable;
import java.util.List;

public interface IGenericDao<T, PK extends Serializable> {

    T find(PK id);

    List<T> findAll();

	void save(T entity);

	void update(T entity);

	void delete(T entity);
	
	void merge(T entity);
	
	void flush();

}
