package org.dranonix.tinymvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * DispatchServlet in Jetty, mapped to *.do and /mvc/*, and with Context.Class to /custom/*.
 */
public class DispatchServletTest {

	/**
	 * Its simple name appears in the context action's reply, showing that the configured
	 * Context.Class is used.
	 */
	public static class CustomContext extends ActionContext {
	}

	/**
	 * The server, client and base URL are shared by every test and are set up once per class.
	 */
	private static Server server;
	private static HttpClient client;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// SESSIONS turns on HTTP sessions, which the flash test and the session check in the
		// context action rely on.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		// The unknownContextClassSends500 test also stubs this tempdir attribute before calling
		// init.
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("tinymvc").toFile());
		GenericWebApplicationContext wac = new GenericWebApplicationContext();
		// The context is refreshed before the singleton is registered; a
		// GenericWebApplicationContext can be refreshed only once.
		wac.refresh();
		wac.getBeanFactory().registerSingleton("greeting", "hello");
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);

		ServletHolder main = new ServletHolder(new DispatchServlet());
		main.setInitParameter("Controller.Package", "org.dranonix.tinymvc.web");
		// With a limit of 10000 bytes, the 5000-byte upload passes and the 20000-byte one is
		// flagged. The limit applies only to the main servlet.
		main.setInitParameter("FileUpload.Size", "10000");
		context.addServlet(main, "*.do");
		context.addServlet(main, "/mvc/*");
		ServletHolder custom = new ServletHolder(new DispatchServlet());
		custom.setInitParameter("Controller.Package", "org.dranonix.tinymvc.web");
		custom.setInitParameter("Context.Class", CustomContext.class.getName());
		context.addServlet(custom, "/custom/*");

		// Port 0 lets the operating system choose a free port, which is read back from the
		// connector to build base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
		client = new HttpClient();
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		server.stop();
	}

	private static ContentResponse get(String path) throws Exception {
		return client.GET(base + path);
	}

	@Test
	public void routesToActionWithDecodedParameters() throws Exception {
		ContentResponse response = get("/demo/echo/a.do");
		assertEquals(200, response.getStatus());
		// With no second segment, b is null, so the reply is a|null.
		assertEquals("a|null", response.getContentAsString());
		assertEquals("你好|b", get("/mvc/demo/echo/%E4%BD%A0%E5%A5%BD/b;jsessionid=x1").getContentAsString());
	}

	@Test
	public void errorPaths() throws Exception {
		// The 404 cases are a path without an action segment, an unknown action, and
		// getActionContext, which is not an action. The 500 cases are a controller that cannot be
		// created and an action that throws.
		assertEquals(404, get("/demo.do").getStatus());
		assertEquals(404, get("/demo/missing.do").getStatus());
		assertEquals(404, get("/demo/getActionContext.do").getStatus());
		assertEquals(500, get("/nobody/index.do").getStatus());
		assertEquals(500, get("/demo/fail.do").getStatus());
	}

	@Test(expected = ServletException.class)
	public void initFailsWithoutControllerPackage() throws Exception {
		// A plain mock returns null for every init parameter, so Controller.Package is absent and
		// init must throw.
		new DispatchServlet().init(mock(ServletConfig.class));
	}

	@Test
	public void unknownContextClassSends500() throws Exception {
		// Deep stubs let the getServletContext().getAttribute chain be stubbed in one call.
		ServletConfig config = mock(ServletConfig.class, RETURNS_DEEP_STUBS);
		when(config.getInitParameter("Controller.Package")).thenReturn("org.dranonix.tinymvc.web");
		when(config.getInitParameter("Context.Class")).thenReturn("org.dranonix.tinymvc.MissingContext");
		when(config.getServletContext().getAttribute("javax.servlet.context.tempdir")).thenReturn(new File("."));
		DispatchServlet servlet = new DispatchServlet();
		servlet.init(config);
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The unknown Context.Class makes handling this request fail. The servlet answers 500 with
		// the DemoController message instead of throwing.
		when(request.getRequestURI()).thenReturn("/demo/context.do");
		when(request.getContextPath()).thenReturn("");
		HttpServletResponse response = mock(HttpServletResponse.class);
		servlet.service(request, response);
		verify(response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Create controller 'DemoController' error");
	}

	@Test
	public void actionSeesOneContextOfConfiguredClass() throws Exception {
		// The last two fields confirm that the action's context is the one
		// ActionContextFactory.get returns, and that its request, response and session are filled
		// in.
		assertEquals("ActionContext|true|true", get("/demo/context.do").getContentAsString());
		assertEquals("CustomContext|true|true", get("/custom/demo/context").getContentAsString());
	}

	@Test
	public void flashLastsForTheNextRequest() throws Exception {
		// The flash value lasts for exactly one following request: the first read sees saved, the
		// second sees null.
		assertEquals("ok", get("/demo/put/saved.do").getContentAsString());
		assertEquals("saved", get("/demo/read.do").getContentAsString());
		assertEquals("null", get("/demo/read.do").getContentAsString());
	}

	@Test
	public void springBeansFromTheActionContext() throws Exception {
		// The fields are getBean by id, by id with String, and by id with Integer. The type
		// mismatch gives null, and so does an unknown id in every form.
		assertEquals("hello|hello|null", get("/demo/bean/greeting.do").getContentAsString());
		assertEquals("null|null|null", get("/demo/bean/nothing.do").getContentAsString());
	}

	/**
	 * Posts a UTF-8 title, a repeated tag field and a file part named doc to the upload action.
	 */
	private static String upload(byte[] file) throws Exception {
		MultiPartContentProvider multipart = new MultiPartContentProvider();
		multipart.addFieldPart("title", new BytesContentProvider("标题".getBytes("UTF-8")), null);
		multipart.addFieldPart("tag", new StringContentProvider("1"), null);
		multipart.addFieldPart("tag", new StringContentProvider("2"), null);
		multipart.addFilePart("doc", "doc.txt", new BytesContentProvider(file), null);
		multipart.close();
		return client.POST(base + "/demo/upload.do").content(multipart).send().getContentAsString();
	}

	@Test
	public void uploadReachesTheAction() throws Exception {
		// Expected fields: not over the limit, handled, the decoded title, both tags in order, the
		// names from the map and from the enumeration without the file part, the file text, and an
		// empty store path because 5 bytes stay in memory.
		assertEquals("false|true|标题|[1, 2]|[tag, title]|[tag, title]|hello|", upload("hello".getBytes("UTF-8")));
	}

	@Test
	public void uploadOverSizeLimit() throws Exception {
		// 20000 bytes exceed the 10000-byte limit, so the flags read true|false.
		assertTrue(upload(new byte[20000]).startsWith("true|false"));
	}

	@Test
	public void tempFileDeletedAfterRequest() throws Exception {
		byte[] large = new byte[5000];
		Arrays.fill(large, (byte) 'x');
		// 5000 bytes pass the limit but are not kept in memory. Field 7 is the .tmp path on disk,
		// which must be gone once the response has arrived.
		String[] fields = upload(large).split("\\|");
		assertEquals(5000, fields[6].length());
		assertTrue(fields[7].endsWith(".tmp"));
		assertFalse(new File(fields[7]).exists());
	}
}
