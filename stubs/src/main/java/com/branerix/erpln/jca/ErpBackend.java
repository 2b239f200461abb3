// Stand-in for the ERP backend (the application server behind the connector), which can't be had here: a small
// in-process backend for each BSE folder, made from <bse>/backend.xml (its companies, users, menu and filter
// operators). It logs users in, answers the DLL functions that the web UI calls by computing from their input, and
// keeps BDE records, provisioned tenants and files in memory. It grants no licence: the user info says so.
package com.branerix.erpln.jca;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.resource.spi.SecurityException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErpBackend {

    /** The backend's web service protocol version, told by the web service's init call. */
    private static final int PROTOCOL = 1;

    private static final Pattern TENANTS = Pattern.compile("/provision(/.*)?/tenants(/([^/]+))?(/delete)?");

    private static final Map<String, ErpBackend> s_backends = new HashMap<String, ErpBackend>();

    private final Element m_config;
    private final Map<String, Long> m_logins = new HashMap<String, Long>();
    private final Map<String, Map<String, Element>> m_records = new HashMap<String, Map<String, Element>>();
    private final Map<String, Element> m_tenants = new TreeMap<String, Element>();
    private final Map<String, byte[]> m_files = new HashMap<String, byte[]>();
    private int m_counter;
    private OdmBackend m_odm;

    private ErpBackend(Element a_config) {
        m_config = a_config;
    }

    /** @return the backend of the BSE folder */
    static synchronized ErpBackend get(String a_bse) throws ResourceException {
        File file = new File(a_bse == null ? "" : a_bse, "backend.xml").getAbsoluteFile();
        ErpBackend backend = s_backends.get(file.getPath());
        if (backend == null) {
            if (!file.isFile()) {
                throw new ResourceException("No backend in BSE " + a_bse);
            }
            try {
                backend = new ErpBackend(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
            } catch (Exception e) {
                throw new ResourceException("Backend of BSE " + a_bse + " can't be read", e);
            }
            backend.m_odm = new OdmBackend(new File(file.getParentFile(), "odm"));
            s_backends.put(file.getPath(), backend);
        }
        return backend;
    }

    /**
     * The user of the spec (tenant\\user when the spec names a tenant) must be known, and give his password unless
     * the activation is secure (single sign-on: the web UI has checked the user).
     *
     * @return the user
     */
    synchronized Element login(ConnectionSpecImpl a_spec) throws ResourceException {
        String tenant = a_spec.getTenant();
        String name = tenant == null || tenant.isEmpty() ? a_spec.getUser() : tenant + "\\" + a_spec.getUser();
        Element user = find(m_config, "user", "name", name);
        boolean secure = "baanlogin_ssl".equals(a_spec.getActivationType());
        if (user == null || !secure && !user.getAttribute("password").equals(a_spec.getPassword())) {
            throw new SecurityException("Login failed for user " + name);
        }
        return user;
    }

    /** Records a login of the user now. @return the time of his previous login, or null */
    synchronized Long recordLogin(String a_name) {
        return m_logins.put(a_name, System.currentTimeMillis());
    }

    synchronized void call(ErpConnection a_connection, BaanDLLCall a_call) throws BaanDLLCallException {
        String function = a_call.getDll() + "." + a_call.getFunction();
        Document document = XmlUtil.newDocument();
        Element result = document.createElement("result");
        if ("ottdllreadmenu.getstartupmenunode".equals(function)) {
            result.appendChild(menu(document, find(m_config, "MENU", null, null), 1));
            a_call.setReturnValue(result);
        } else if ("ottdllreadmenu.getmenudatawebtop".equals(function)) {
            menu(a_call, result, a_call.getParameter("menu.code").getStringValue(), (Integer) a_call.getParameter("no.levels").getValue());
        } else if ("ottdllreadmenu.getmenudatawebtopfromxml".equals(function)) {
            Element info = (Element) a_call.getParameter("INFO").getXMLValue();
            menu(a_call, result, text(info, "MENUCODE"), Integer.parseInt(text(info, "LEVELS")));
        } else if ("ottstptcintdll.getUserInfo".equals(function)) {
            userInfo(a_connection, (Element) a_call.getParameter("result").getXMLValue());
        } else if ("ottstptcintdll.tc.set.client.info".equals(function)) {
            XmlUtil.appendChild((Element) a_call.getParameter("INFO").getXMLValue(), XmlUtil.getFirstChildElementNamed(m_config, "FILTER", false));
        } else if ("ottstptcintdll.getformfielddata".equals(function)) {
            a_call.getParameter("callResult").setValue(formFieldData(a_connection, a_call, (Element) a_call.getParameter("CALLINFO").getXMLValue()));
        } else if ("ottstphttphand.HttpRequestHandler.HandleRequest".equals(function)) {
            handleRequest(a_call, (Element) a_call.getParameter("HttpRequest").getXMLValue());
        } else if ("ottdllfile.create.tmp.file".equals(function)) {
            String path = a_call.getParameter("dir").getStringValue() + "/tmp" + (++m_counter) + ".tmp";
            m_files.put(path, new byte[0]);
            a_call.getParameter("path").setValue(path);
        } else if ("ottdllfile.copy.file".equals(function)) {
            byte[] content = m_files.get(a_call.getParameter("from").getStringValue());
            if (content == null) {
                throw new BaanDLLCallException("File not found: " + a_call.getParameter("from").getStringValue());
            }
            m_files.put(a_call.getParameter("to").getStringValue(), content);
        } else if ("ottstpmobile.init.mobile".equals(function)) {
            XmlUtil.createChildElementWithText(result, "PROTOCOL", Integer.toString(PROTOCOL));
            XmlUtil.createChildElementWithText(result, "COMPANY", a_connection.getCompany());
            a_call.setReturnValue(result);
        } else if ("ottdllodm".equals(a_call.getDll())) {
            m_odm.call(this, a_call);
        } else {
            throw new BaanDLLCallException("Unknown function " + function);
        }
    }

    /** The menu of that code with a_levels levels below it; an unknown code sets errno 1 and returns no menu. */
    private void menu(BaanDLLCall a_call, Element a_result, String a_code, int a_levels) {
        Element menu = find(m_config, "MENU", "CODE", a_code);
        if (menu != null) {
            a_result.appendChild(menu(a_result.getOwnerDocument(), menu, a_levels));
        }
        a_call.getParameter("errno").setValue(menu != null ? 0 : 1);
        a_call.setReturnValue(a_result);
    }

    private static Element menu(Document a_document, Element a_menu, int a_levels) {
        Element copy = (Element) a_document.importNode(a_menu, false);
        for (Element child = XmlUtil.getFirstChildElement(a_menu); child != null && a_levels > 0; child = XmlUtil.getNextSiblingElement(child)) {
            copy.appendChild(menu(a_document, child, a_levels - 1));
        }
        return copy;
    }

    /** Answers into the sent element: its first child holds the user's language, company, package, features, licence. */
    private void userInfo(ErpConnection a_connection, Element a_result) {
        Element info = XmlUtil.createChildElement(a_result, "USERINFO");
        Element language = XmlUtil.createChildElement(info, "LANGUAGE");
        language.setAttribute("bidi", "false");
        XmlUtil.createChildElementWithText(language, "code", m_config.getAttribute("language"));
        XmlUtil.createChildElementWithText(language, "description", m_config.getAttribute("languagedescription"));
        Element company = XmlUtil.createChildElementWithText(info, "CURRENTCOMPANY", a_connection.getCompany());
        Element known = find(m_config, "company", "number", a_connection.getCompany());
        company.setAttribute("description", known == null ? "" : known.getAttribute("description"));
        XmlUtil.createChildElementWithText(info, "CURRENTPACK", m_config.getAttribute("package"));
        XmlUtil.createChildElementWithText(info, "FIRSTDAYOFWEEK", m_config.getAttribute("firstdayofweek"));
        XmlUtil.createChildElementWithText(info, "MESSAGEMODE", m_config.getAttribute("messagemode"));
        if (a_connection.getLastLogin() != null) {
            XmlUtil.createChildElementWithText(info, "LASTLOGINDATE", Long.toString(a_connection.getLastLogin() / 1000));
        }
        Element features = XmlUtil.createChildElement(info, "THINERPFEATURES");
        // the menus are also read with one XML argument (getmenudatawebtopfromxml)
        XmlUtil.createChildElement(features, "XMLBASEDMENU").setAttribute("VERSION", "1");
        XmlUtil.createChildElement(features, "CHANGECOMPANY").setAttribute("VERSION", "1");
        // like a backend that grants no licence: its message, and continue 0
        Element license = XmlUtil.createChildElement(info, "LICENSEINFO");
        XmlUtil.createChildElementWithText(license, "MESSAGE", "No licence is granted for this user");
        XmlUtil.createChildElementWithText(license, "CONTINUE", "0");
    }

    /**
     * Starts the session of the call info's code (a session or query of the menu) in the mode it names. A company
     * other than the connection's switches the connection to it; an unknown company is reported, and the session
     * runs in the current company.
     */
    private Element formFieldData(ErpConnection a_connection, BaanDLLCall a_call, Element a_callInfo) {
        Element result = XmlUtil.newDocument().createElement("RESULT");
        Element session = XmlUtil.getFirstChildElementNamed(a_callInfo, "SESSION", false);
        Element code = session == null ? null : XmlUtil.getFirstChildElementNamed(session, "CODE", false);
        Element node = code == null ? null : find(m_config, null, "CODE", code.getTextContent());
        if (node == null || "MENU".equals(node.getTagName())) {
            XmlUtil.createChildElementWithText(result, "ERROR", "Session not found: " + (code == null ? "" : code.getTextContent()));
            return result;
        }
        Element update = XmlUtil.createChildElement(result, "SESSION");
        update.setAttribute("ID", "s" + (++m_counter));
        update.setAttribute("CODE", node.getAttribute("CODE"));
        update.setAttribute("TITLE", node.getAttribute("DESCRIPTION"));
        // a zoom session is a modal overview
        update.setAttribute("MODE", "DETAIL".equals(code.getAttribute("MODE")) ? "DETAIL" : "OVERVIEW");
        update.setAttribute("MODAL", Boolean.toString("ZOOM".equals(code.getAttribute("MODE"))).toUpperCase());
        update.setAttribute("FLOAT", a_callInfo.getAttribute("FLOAT"));
        String company = code.getAttribute("COMPANY");
        if (!company.isEmpty() && !company.equals(a_connection.getCompany())) {
            Element known = find(m_config, "company", "number", company);
            if (known == null) {
                a_call.addError("Company " + company + " does not exist, " + node.getAttribute("CODE") + " runs in company " + a_connection.getCompany());
            } else {
                a_connection.setCompany(company);
                Element change = XmlUtil.createChildElement(update, "CHANGECOMPANY");
                change.setAttribute("ID", company);
                change.setAttribute("DESC", known.getAttribute("description"));
            }
        }
        return result;
    }

    /**
     * Serves the provisioning service (Cloud_Provisioning) of HTTP requests sent as XML: GET .../tenants lists the
     * tenants, GET .../tenants/{id} shows one, POST .../tenants/{id} stores the body as the tenant, POST
     * .../tenants/{id}/delete removes it. The answer is an HttpResponse element; the status code is also returned.
     */
    private void handleRequest(BaanDLLCall a_call, Element a_request) {
        Document document = XmlUtil.newDocument();
        Element body = document.createElement("JsonXml");
        int status = 200;
        Matcher matcher = TENANTS.matcher(text(a_request, "Uri"));
        String method = text(a_request, "Method");
        if (!"Cloud_Provisioning".equals(text(a_request, "Service")) || !matcher.matches()) {
            status = 404;
        } else if (matcher.group(3) == null) {
            status = "GET".equals(method) ? 200 : 405;
            Element list = XmlUtil.createChildElement(body, "tenants");
            for (String id : m_tenants.keySet()) {
                XmlUtil.createChildElementWithText(list, "JsonArrayElement", id);
            }
        } else {
            String id = matcher.group(3);
            Element tenant = m_tenants.get(id);
            Element sent = XmlUtil.getFirstChildElementNamed(a_request, "Body", false);
            if (matcher.group(4) != null) {
                status = !"POST".equals(method) ? 405 : tenant == null ? 404 : 200;
                if (status == 200) {
                    m_tenants.remove(id);
                }
            } else if ("GET".equals(method)) {
                status = tenant == null ? 404 : 200;
            } else if (!"POST".equals(method)) {
                status = 405;
            } else if (sent == null || XmlUtil.getFirstChildElement(sent) == null) {
                status = 400;
            } else {
                status = tenant == null ? 201 : 200;
                tenant = (Element) document.importNode(XmlUtil.getFirstChildElement(sent), true);
                m_tenants.put(id, tenant);
            }
            if (tenant != null && status < 300) {
                for (Element field = XmlUtil.getFirstChildElement(tenant); field != null; field = XmlUtil.getNextSiblingElement(field)) {
                    XmlUtil.appendChild(body, field.cloneNode(true));
                }
            }
        }
        if (status >= 300) {
            XmlUtil.createChildElementWithText(body, "code", Integer.toString(status));
            XmlUtil.createChildElementWithText(body, "message", method + " " + text(a_request, "Uri") + " refused");
        }
        Element response = document.createElement("HttpResponse");
        response.setAttribute("version", a_request.getAttribute("version"));
        XmlUtil.createChildElementWithText(response, "StatusCode", Integer.toString(status));
        XmlUtil.createChildElementWithText(response, "HttpVersion", text(a_request, "HttpVersion"));
        XmlUtil.createChildElementWithText(XmlUtil.createChildElement(response, "Headers"), "Content-Type", "application/json");
        XmlUtil.createChildElement(response, "Body").appendChild(body);
        a_call.getParameter("HttpResponse").setValue(response);
        a_call.setReturnValue(status);
    }

    /**
     * A BDE request's key is the text of the first element of its document. Create stores a new record, Show
     * returns one, Change replaces one, Delete removes one, List returns all of the BDE.
     *
     * @throws BDEException (return value 1: no such record, 2: the record exists, 3: unknown method, 4: not a
     *             request) with an XML answer
     */
    synchronized byte[] bde(String a_name, String a_method, byte[] a_request) throws BDEException {
        Element request;
        try {
            request = parse(a_request);
        } catch (ResourceException e) {
            throw refusal(4, "The request is not XML");
        }
        Element keyElement = XmlUtil.getFirstChildElement(request);
        String key = keyElement == null ? "" : keyElement.getTextContent().trim();
        Map<String, Element> records = m_records.get(a_name);
        if (records == null) {
            records = new TreeMap<String, Element>();
            m_records.put(a_name, records);
        }
        String method = a_method.toLowerCase();
        if ("list".equals(method)) {
            Element list = XmlUtil.newDocument().createElement(a_name + "List");
            for (Element record : records.values()) {
                XmlUtil.appendChild(list, record);
            }
            return toBytes(list);
        } else if (!"create".equals(method) && !"show".equals(method) && !"change".equals(method) && !"delete".equals(method)) {
            throw refusal(3, "Unknown method " + a_method + " of " + a_name);
        } else if (key.isEmpty()) {
            throw refusal(4, "The request has no key");
        } else if ("create".equals(method) == records.containsKey(key)) {
            throw "create".equals(method) ? refusal(2, a_name + " " + key + " exists") : refusal(1, a_name + " " + key + " not found");
        } else if ("show".equals(method)) {
            return toBytes(records.get(key));
        } else if ("delete".equals(method)) {
            records.remove(key);
        } else {
            records.put(key, request);
        }
        return toBytes(request);
    }

    private static BDEException refusal(int a_code, String a_message) {
        Element answer = XmlUtil.newDocument().createElement("BDEException");
        XmlUtil.createChildElementWithText(answer, "Code", Integer.toString(a_code));
        XmlUtil.createChildElementWithText(answer, "Message", a_message);
        return new BDEException(a_message, a_code, toBytes(answer));
    }

    synchronized InputStream read(String a_path) throws FileNotFoundException {
        byte[] content = m_files.get(a_path);
        if (content == null) {
            throw new FileNotFoundException(a_path);
        }
        return new ByteArrayInputStream(content);
    }

    synchronized void write(String a_path, byte[] a_content, boolean a_append) {
        byte[] old = m_files.get(a_path);
        if (a_append && old != null) {
            byte[] content = new byte[old.length + a_content.length];
            System.arraycopy(old, 0, content, 0, old.length);
            System.arraycopy(a_content, 0, content, old.length, a_content.length);
            m_files.put(a_path, content);
        } else {
            m_files.put(a_path, a_content);
        }
    }

    /** @return the first element below a_parent (at any depth) with that tag (any when null) and attribute value */
    private static Element find(Element a_parent, String a_tag, String a_attribute, String a_value) {
        for (Element child = XmlUtil.getFirstChildElement(a_parent); child != null; child = XmlUtil.getNextSiblingElement(child)) {
            if ((a_tag == null || a_tag.equals(child.getTagName())) && (a_attribute == null || child.getAttribute(a_attribute).equals(a_value))) {
                return child;
            }
            Element found = find(child, a_tag, a_attribute, a_value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Element a_parent, String a_tag) {
        Element element = XmlUtil.getFirstChildElementNamed(a_parent, a_tag, true);
        return element == null ? "" : element.getTextContent().trim();
    }

    static Element parse(byte[] a_xml) throws ResourceException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(a_xml)).getDocumentElement();
        } catch (Exception e) {
            throw new ResourceException("Invalid XML", e);
        }
    }

    static byte[] toBytes(Element a_element) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(a_element), new StreamResult(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
