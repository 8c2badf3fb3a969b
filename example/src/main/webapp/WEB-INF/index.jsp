<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="mvc" uri="http://dranonix.org/tinymvc" %>
<!DOCTYPE html>
<html>
<head><title>tinymvc example</title></head>
<body>
	<mvc:flash var="message" key="message"/>
	<p>Flash message: ${message}</p>
	<p>Dispatcher type: ${mvc:name(pageContext.request.dispatcherType)}</p>
	<form method="post" action="save.do">
		<input name="message"> <button>Save</button>
	</form>
	<form method="post" action="upload.do" enctype="multipart/form-data">
		<input type="file" name="file"> <input name="note"> <button>Upload</button>
	</form>
</body>
</html>
