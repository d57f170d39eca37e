<%@ page contentType="text/plain" %>Hello from the example bot! (<%= request.getMethod() %>)
