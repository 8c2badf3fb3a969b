/*
 * Exercises HibernateDao against an in-memory H2 database, using ArchiveNoteDao to show the entity
 * class is found through two levels of subclassing. Each step runs in its own transaction on the
 * current session, covering save, update, find, merge, findAll and delete.
 */
package org.dranonix.tinymvc.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

public class HibernateDaoTest {

	@Entity(name = "Note")
	public static class Note {
		@Id
		@GeneratedValue
		Long id;
		String body;
	}

	public static class NoteDao extends HibernateDao<Note, Long> {
	}

	/** Subclassed twice: the entity class is still found. */
	public static class ArchiveNoteDao extends NoteDao {
	}

	@Test
	public void writesAndReadsTheTable() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, create builds
		// the table, and the thread context binds getCurrentSession to the thread until commit.
		SessionFactory factory = new Configuration()
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:notes;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.setProperty("hibernate.current_session_context_class", "thread")
				.addAnnotatedClass(Note.class).buildSessionFactory();
		NoteDao dao = new ArchiveNoteDao();
		// This is checked before any session factory is set.
		assertEquals(Note.class, dao.getPersistentClass());
		dao.setSessionFactory(factory);

		Note note = new Note();
		note.body = "a";
		factory.getCurrentSession().beginTransaction();
		dao.save(note);
		dao.flush();
		factory.getCurrentSession().getTransaction().commit();

		note.body = "b";
		factory.getCurrentSession().beginTransaction();
		// The previous commit closed the thread's session, so update reattaches the detached note.
		dao.update(note);
		factory.getCurrentSession().getTransaction().commit();

		factory.getCurrentSession().beginTransaction();
		assertEquals("b", dao.find(note.id).body);
		// The note stays detached while the session holds the instance loaded by find; merge
		// copies the note's state onto that instance.
		note.body = "c";
		dao.merge(note);
		factory.getCurrentSession().getTransaction().commit();

		factory.getCurrentSession().beginTransaction();
		assertEquals("c", dao.findAll().get(0).body);
		dao.delete(dao.find(note.id));
		// The flush pushes the delete to the database before the findAll query.
		dao.flush();
		assertTrue(dao.findAll().isEmpty());
		factory.getCurrentSession().getTransaction().commit();

		factory.getCurrentSession().beginTransaction();
		// A missing id makes find return null.
		assertNull(dao.find(note.id));
		factory.getCurrentSession().getTransaction().commit();
		factory.close();
	}
}
