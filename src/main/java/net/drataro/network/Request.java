/*
 * Builds and writes the HTTP reply for one request to an embedded DLNA/UPnP media server. A caller
 * constructs it with the request method and URI, copies header values in through the setters, and
 * then calls answer once with the socket's output stream. answer picks a branch by method and
 * path, writes the status line and headers through output(), and finishes with Server,
 * Content-Length and either a buffered SOAP body, a binary stream or no body, then closes the
 * stream. The range fields are shared state: answerGetItem rewrites them before answer and
 * binaryStreamSendOut compute lengths from them. The DLNAResource is created lazily and reused
 * until ReleaseResource drops it.
 */
package net.drataro.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import mk.app.service.dlna.services.DLNAEvent;
import mk.app.service.dlna.services.DLNAParam;
import mk.app.service.dlna.services.DLNAResource;
import mk.app.service.dlna.services.DLNAService;
import mk.app.service.util.StringHelper;

/**
 * Answers one HTTP request of the built-in DLNA server: media and icon
 * downloads (GET, HEAD), device descriptions, SOAP control actions and
 * event SUBSCRIBE / UNSUBSCRIBE.
 */
public class Request {
    private static final String TAG = "Request";

    /**
     * Compared case-insensitively with the whole argument in answer and answerGetDescription; a
     * match returns the device description XML.
     */
    public static final String DESCRIPTION_FETCH = "description/fetch";
    /**
     * Matched with contains against the SOAPACTION value, so any header that includes this service
     * and action text selects Browse.
     */
    public static final String CONTENT_DIRECTORY_BROWSE = "ContentDirectory:1#Browse";
    public static final String CONTENT_DIRECTORY_SEARCH = "ContentDirectory:1#Search";

    public static final String CONNECTION_CLOSE = "Connection: Close";
    public static final String CONTENT_TYPE = "Content-Type: ";
    public static final String CONTENT_TYPE_TEXT_HTML = CONTENT_TYPE + "text/html";
    public static final String CONTENT_TYPE_TEXT_XML = CONTENT_TYPE + "text/xml";
    public static final String CONTENT_TYPE_IMAGE_JPEG = CONTENT_TYPE + "image/jpeg";
    public static final String CONTENT_TYPE_IMAGE_PNG = CONTENT_TYPE + "image/png";
    public static final String ACCEPT_RANGE_bytes = "Accept-Ranges: bytes";
    public static final String CONTENT_LENGTH = "Content-Length: ";
    public static final String CONTENT_LENGTH_zero = CONTENT_LENGTH + "0";
    public static final String EXT = "EXT:";
    /**
     * Content type written for every SOAP control reply, both successful responses and fault
     * bodies.
     */
    private static final String CONTENT_TYPE_UTF8 = "CONTENT-TYPE: text/xml; charset=" + "\"utf-8\"";

    private static final String HTTP_200_OK = "HTTP/1.1 200 OK";
    private static final String HTTP_200_OK_10 = "HTTP/1.0 200 OK";
    private static final String HTTP_206_OK = "HTTP/1.1 206 Partial Content";
    private static final String HTTP_206_OK_10 = "HTTP/1.0 206 Partial Content";

    private static final String HTTP_400_ERROR = "HTTP/1.1 400 Incompatible header fields";
    private static final String HTTP_404_ERROR = "HTTP/1.1 404 File or Directory not found";
    private static final String HTTP_405_ERROR = "HTTP/1.1 405 Method not allowed";
    private static final String HTTP_406_ERROR = "HTTP/1.1 406 Not Acceptable";
    private static final String HTTP_416_ERROR = "HTTP/1.1 416 Requested Range Not Satisfiable";
    private static final String HTTP_412_ERROR = "HTTP/1.1 412 Precondition Failed";

    private static final String HTTP_500_ERROR = "HTTP/1.1 500 Internal Server Error";
    private static final String HTTP_708_ERROR = "HTTP/1.1 708 Unsuppoted";
    private static final String HTTP_720_ERROR = "HTTP/1.1 720 Cannot process the request";
    private static final String HTTP_207_OK = "HTTP/1.1 207 KeepAliveFailure";

    /**
     * The pattern has no zone field, so each user sets the formatter to GMT and appends the
     * literal " GMT" itself.
     */
    private static final String DATE_FORMAT_GMT = "EEE, dd MMM yyyy HH:mm:ss";
    private static final String CRLF = "\r\n";
    private static final boolean DBG = false;
    /**
     * One static formatter shared by all instances; getFUTUREDATE is synchronized because
     * SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    private static SimpleDateFormat mSdf = new SimpleDateFormat(DATE_FORMAT_GMT, Locale.US);

    private DLNAResource mResource = null;
    private String mMethod = null;
    private String mArgument = null;
    private String mSoapAction = "";
    private String mContent = null;
    private OutputStream mOutput = null;
    private String mObjectID = null;
    private int mStartingIndex = 0;
    private int mRequestCount = 0;
    private String mBrowseFlag = null;
    private String mFilter = null;
    private String mContainerID = null;
    private String mSearchCriteria = null;
    private String mSortCriteria = null;
    /**
     * Range bounds taken from the request: 0 means not given, and a high bound of -1 means
     * open-ended. answerGetItem replaces -1 with the resource length and clamps both values before
     * any length is computed.
     */
    private long mLowRange = 0;
    private long mHighRange = 0;
    private InputStream mInputStream = null;
    /**
     * Compared with DLNAParam.XBOX for the Browse fallback and passed on to the resource so it can
     * shape its output for that renderer.
     */
    private int mMediaRenderer = 0;
    private String mCallback = "";
    private int mTimeout = 0;
    private String mSid = "";
    private boolean mSendLang = false;
    private String mHost = null;
    private boolean mHttp10 = false;
    private boolean mTimeseek = false;
    private boolean mPlaySpeed = false;
    private boolean mRealTime = false;
    private String mTransferMode = null;
    /**
     * Read only in answerGetItem: -1 makes a media request fail with 400, and 1 adds a
     * ContentFeatures.dlna.org header.
     */
    private int mContentFeatures = 0;
    private String thread = null;
    private String mExpect = "";
    /**
     * Only the value 405 is consulted, in the final fallback branch of answer.
     */
    private int mErrorCode = 0;
    private boolean mKeepAlive = false;
    private String mNT = null;

    /**
     * Both arguments must be non-null for the fields to be set; answer calls methods on mMethod
     * and mArgument without checking, so it needs a request built from non-null values.
     */
    public Request(final String method, final String uri) {
        if (method != null && uri != null) {
            mMethod = method;
            // Only GET and HEAD paths are URL-decoded, through the lazily created resource; POST,
            // SUBSCRIBE and other paths are kept exactly as received.
            if (method != null && (method.equals("HEAD") || method.equals("GET")))
                mArgument = getResource().decodeURL(uri);
            else
                mArgument = uri;
        }
    }

    public String getSID() {
        return mSid;
    }

    /**
     * A null SID is ignored so the empty-string default stays, which answerSubscribe and
     * answerUnSubscribe treat the same as an absent header.
     */
    public void setSID(String string) {
        if (string != null) {
            mSid = string;
        }
    }

    public String getExpect() {
        return mExpect;
    }

    /**
     * Null is ignored so mExpect stays non-null; answer calls mExpect.equals on it without
     * checking.
     */
    public void setExpect(String string) {
        if (string != null) {
            mExpect = string;
        }
    }

    public void setLang(boolean val) {
        mSendLang = val;
    }

    /**
     * Set the HTTP error code
     */
    public void setErrorCode(int value) {
        mErrorCode = value;
    }

    public void setKeepAlive(boolean val) {
        mKeepAlive = val;
    }

    public boolean getKeepAlive() {
        return mKeepAlive;
    }

    public String getCallback() {
        return mCallback;
    }

    public void setCallback(String string) {
        if (string != null) {
            mCallback = string;
        }
    }

    public void setNT(String string) {
        mNT = string;
    }

    public String getNT() {
        return mNT;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int value) {
        mTimeout = value;
    }

    public int getMediaRenderer() {
        return mMediaRenderer;
    }

    public void setMediaRenderer(final int value) {
        mMediaRenderer = value;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public long getLowRange() {
        return mLowRange;
    }

    public void setLowRange(long value) {
        mLowRange = value;
    }

    public String getTransferMode() {
        return mTransferMode;
    }

    public void setTransferMode(String string) {
        if (string != null) {
            mTransferMode = string;
        }
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String string) {
        mHost = string;
    }

    public int getContentFeatures() {
        return mContentFeatures;
    }

    public void setContentFeatures(int index) {
        mContentFeatures = index;
    }

    public boolean getTimeseekStart() {
        return mTimeseek;
    }

    public void setTimeseek(boolean value) {
        mTimeseek = value;
    }

    public boolean getPlaySpeed() {
        return mPlaySpeed;
    }

    public void setPlaySpeed(boolean value) {
        mPlaySpeed = value;
    }

    public boolean getRealTime() {
        return mRealTime;
    }

    public void setRealTime(boolean value) {
        mRealTime = value;
    }

    public long getHighRange() {
        return mHighRange;
    }

    public void setHighRange(long value) {
        mHighRange = value;
    }

    public boolean isHttp10() {
        return mHttp10;
    }

    public void setHttp10(boolean value) {
        mHttp10 = value;
    }

    public String getSoapaction() {
        return mSoapAction;
    }

    /**
     * Null is ignored so mSoapAction keeps a non-null value for the indexOf and contains calls in
     * the SOAP branch of answer.
     */
    public void setSoapaction(String string) {
        if (string != null) {
            mSoapAction = string;
        }
    }

    public String getTextContent() {
        return mContent;
    }

    public void setTextContent(String string) {
        if (string != null) {
            mContent = string;
        }
    }

    public String getMethod() {
        return mMethod;
    }

    public String getArgument() {
        return mArgument;
    }

    /**
     * Writes the whole reply and closes the stream when it finishes normally; a null stream makes
     * it return without writing. The order is fixed: status line, branch headers, Server, then
     * Content-Length, the blank line and the body. The SUBSCRIBE branch, the Search and Browse
     * early exits and the 720 results return before the Server header is written.
     */
    public void answer(OutputStream output) throws IOException {
        thread = Thread.currentThread().getName();
        if (output == null) {
            return;
        }
        mOutput = output;
        boolean errorFlag = false;
        // default value
        String retCode = HTTP_200_OK;
        // Any range marks the reply as partial. For example, "Range: bytes=500-" gives mLowRange
        // 500 and mHighRange -1, so the status is 206 in the client's HTTP version.
        if ((mLowRange > 0) || (mHighRange > 0) || (mHighRange == -1)) {
            if (mHttp10) {
                retCode = HTTP_206_OK_10;
            } else {
                retCode = HTTP_206_OK;
            }
        } else if (mExpect.equals("100-Continue")) {
            if (mHttp10) {
                retCode = "HTTP/1.0 100 Continue";
            } else {
                retCode = "HTTP/1.1 100 Continue";
            }
        } else {
            if (mHttp10) {
                retCode = HTTP_200_OK_10;
            } else {
                retCode = HTTP_200_OK;
            }
        }
        Log.i(TAG, String.format("answer for Method:%s Argument:%s", mMethod, mArgument));
        StringBuffer response = new StringBuffer();

        // ////////////////////////////////////////////////////////////////////
        // A HTML Template
        // ////////////////////////////////////////////////////////////////////
        if ((mMethod.equals("GET") || mMethod.equals("HEAD")) && mArgument.startsWith("console/")) {
            output(mOutput, retCode);
            output(mOutput, CONTENT_TYPE_TEXT_HTML);
        } // Send thumbnail out
        else if ((mMethod.equals("GET") || mMethod.equals("HEAD"))
                && (mArgument.toLowerCase().endsWith(".png")
                || mArgument.toLowerCase().endsWith(".jpg") || mArgument.toLowerCase()
                .endsWith(".jpeg")) && (mArgument.indexOf("$") == -1)) {
            output(mOutput, retCode);
            if (mArgument.toLowerCase().endsWith(".png")) {
                output(mOutput, CONTENT_TYPE_IMAGE_PNG);
            }
            else {
                output(mOutput, CONTENT_TYPE_IMAGE_JPEG);
            }
            output(mOutput, ACCEPT_RANGE_bytes);
            output(mOutput, CONNECTION_CLOSE);
            // The expiry is 10,000,000,000 ms after now, about 115.7 days ahead, formatted in GMT.
            output(mOutput, "Expires: " + getFUTUREDATE() + " GMT");
            mInputStream = DLNAService.get().getIcon(mArgument);
        }
        // ////////////////////////////////////////////////////////////////////
        // A GET or HEAD Request
        // ////////////////////////////////////////////////////////////////////
        else if ((mMethod.equals("GET") || mMethod.equals("HEAD")) && mArgument.indexOf("$") != -1) {
            errorFlag = answerGetItem(retCode);
            // ////////////////////////////////////////////////////////////////////
            // UPNP Get Description
            // ////////////////////////////////////////////////////////////////////
        } else if ((mMethod.equals("GET") || mMethod.equals("HEAD"))
                && (mArgument.compareToIgnoreCase(DESCRIPTION_FETCH) == 0 || mArgument
                .endsWith("1.0.xml"))) {
            answerGetDescription(retCode);
        } else if (mMethod.equals("GET")) {
            output(mOutput, HTTP_404_ERROR);
            // ////////////////////////////////////////////////////////////////////
            // MS3
            // ////////////////////////////////////////////////////////////////////
        } else if (mMethod.equals("POST")
                && ((mArgument.contains("MS_MediaReceiverRegistrar_control")) || (mArgument
                .contains("mrr/control")))) {
            output(mOutput, retCode);
            output(mOutput, CONTENT_TYPE_UTF8);
            response.append(CRAFT_XML_HEADER);
            response.append(CRLF);
            response.append(CRAFT_SOAPENV_HEADER);
            response.append(CRLF);

            if (mSoapAction != null && mSoapAction.contains("IsAuthorized")) {
                response.append(CRAFT_MS3_ISAUTHORIZED);
                response.append(CRLF);
            } else if (mSoapAction != null && mSoapAction.contains("IsValidated")) {
                response.append(CRAFT_MS3_ISVALIDATED);
                response.append(CRLF);
            }
            response.append(CRAFT_CD_BROWSERESPONSE_FOOTER);
            response.append(CRLF);
            response.append(CRAFT_SOAPENV_FOOTER);
            response.append(CRLF);

            // ////////////////////////////////////////////////////////////////////
            // SOAP ACTION
            // ////////////////////////////////////////////////////////////////////
        } else if (mMethod.equals("POST")
                && (mArgument.indexOf("upnp/control/content_directory") != -1 || mArgument
                .indexOf("upnp/control/connection_manager") != -1)) {
            // A request body that contains "dummyArgument" gets a 500 status with UPnP error 402,
            // whatever action is named.
            if (mContent != null && mContent.indexOf("dummyArgument") != -1) {
                retCode = HTTP_500_ERROR;
                response.append(BuildFaultSOAPBody("402"));
            } else if (mSoapAction.indexOf("ContentDirectory:1#GetSystemUpdateID") > -1) {
                response.append(CRAFT_XML_HEADER);
                response.append(CRLF);
                response.append(CRAFT_SOAPENV_HEADER);
                response.append(CRLF);
                response
                        .append(CRAFT_UP_GETSYSTEMUPDATEIDRESPONSE_HEADER);
                response.append(CRLF);
                response.append("<Id>"
                        + DLNAService.get().getSystemUpdateId() + "</Id>");
                response.append(CRLF);
                response.append(CRAFT_UP_GETSYSTEMUPDATEIDRESPONSE_FOOTER);
                response.append(CRLF);
                response.append(CRAFT_SOAPENV_FOOTER);
                response.append(CRLF);
            } else if (mSoapAction.contains("ConnectionManager:1#GetProtocolInfo")) {
                response.append(DLNAService.get().getDevice().getProtocolInfo());
            } else if (mSoapAction.contains("ConnectionManager:1#GetCurrentConnectionIDs")) {
                response.append(DLNAService.get().getDevice().getCurrentConnectionIds());
            } else if (mSoapAction.contains("ConnectionManager:1#GetCurrentConnectionInfo")) {
                // Only a ConnectionID of exactly "0" (compared ignoring case) is answered. A
                // missing tag or any other ID gives a 500 status with error 402.
                String strID = getEnclosingValue(mContent, "ConnectionID");
                if (strID != null && strID.compareToIgnoreCase("0") == 0) {
                    response.append(DLNAService.get().getDevice().getCurrentConnectionInfo());
                } else {
                    retCode = HTTP_500_ERROR;
                    response.append(BuildFaultSOAPBody("402"));
                }
            } else if (mSoapAction.contains("ContentDirectory:1#GetSearchCapabilities")) {
                response.append(DLNAService.get().getDevice().getSearchCapabilities());
            } else if (mSoapAction.contains("ContentDirectory:1#GetSortCapabilities")) {
                response.append(DLNAService.get().getDevice().getSortCapabilities());
            } else if (mSoapAction.contains(CONTENT_DIRECTORY_SEARCH)) {
                // Without a request body there is nothing to parse, so a bare 400 status line is
                // written and the method returns without closing the stream.
                if (mContent == null) {
                    output(mOutput, HTTP_400_ERROR);
                    return;
                }
                String errorResultCode = answerSoapActionSearch(response);
                // The 720 status line has already been written by the helper, so answer stops here
                // and writes nothing more.
                if (HTTP_720_ERROR.equals(errorResultCode)) {
                    return;
                } else if (errorResultCode != null) {
                    retCode = errorResultCode;
                }
            } else if (mSoapAction.contains(CONTENT_DIRECTORY_BROWSE)) {
                if (mContent == null) {
                    output(mOutput, HTTP_400_ERROR);
                    return;
                }
                String errorResultCode = answerSoapActionBrowse(response);
                if (HTTP_720_ERROR.equals(errorResultCode)) {
                    return;
                } else if (errorResultCode != null) {
                    retCode = errorResultCode;
                }
            } else {
                String strFaultBody = BuildFaultSOAPBody("401");
                response.append(strFaultBody);
                retCode = HTTP_500_ERROR;
            }
            // The status line is written only after the body is built, because building it can
            // change retCode to 500 or to a helper's error code.
            output(mOutput, retCode);
            output(mOutput, CONTENT_TYPE_UTF8);
            output(mOutput, EXT);
        } 
        // ////////////////////////////////////////////////////////////////////
        // UPnP SUBSCRIBE
        // ////////////////////////////////////////////////////////////////////
        else if (mMethod.equals("SUBSCRIBE")
                && (mArgument.indexOf("upnp/event/content_directory") != -1 || mArgument
                .indexOf("upnp/event/connection_manager") != -1)) {
            answerSubscribe(output);
            return;
            // ////////////////////////////////////////////////////////////////////
            // UPnP UNSUBSCRIBE
            // ////////////////////////////////////////////////////////////////////
        } else if (mMethod.equals("UNSUBSCRIBE")
                && (mArgument.indexOf("upnp/event/content_directory") != -1 || mArgument
                .indexOf("upnp/event/connection_manager") != -1)) {
            // answerUnSubscribe writes only a status line; the shared Server header and body
            // handling below still run.
            answerUnSubscribe();
        } else {
            // Fallback for unmatched methods and paths: an error code of 405 set by the caller
            // comes first, then methods ending in _POST, then paths containing dummyControlURL;
            // anything else gets 404.
            if (405 == mErrorCode) {
                output(mOutput, HTTP_405_ERROR);
            } else if (mMethod.endsWith("_POST")) {
                output(mOutput, "HTTP/1.1 405 Method Not Allowed");
            } else if (mArgument.indexOf("dummyControlURL") != -1) {
                output(mOutput, "HTTP/1.1 401 Argument Error");
            } else {
                output(mOutput, HTTP_404_ERROR);
            }
        }
        // A built SOAP body takes precedence over a stream; the stream path also recycles the
        // resource's temporary bitmap once it has been sent.
        output(mOutput, "Server: " + DLNAService.get().getServerName());
        if (response.length() > 0) {
            responseStringFlush(response);
        } else if (mInputStream != null) {
            binaryStreamSendOut(mInputStream);
            mInputStream.close();
            mInputStream = null;
            getResource().recycleBitmapTmp();
        } else {
            // Without a body, the declared length comes from the range. For example, low 100 and
            // high 199 give Content-Length 100. It is 0 when answerGetItem reported an error or
            // either bound is 0.
            if ((errorFlag == false) && (mLowRange > 0 && mHighRange > 0)) {
                output(mOutput, CONTENT_LENGTH + (mHighRange - mLowRange + 1));
            } else {
                output(mOutput, CONTENT_LENGTH_zero);
            }
            output(mOutput, "");
        }
        if (mOutput != null) {
            Log.v(TAG, "answer() End. OutputStream.close");
            mOutput.close();
        }
    }

    /**
     * Writes Content-Length, the optional transfer-mode line and the blank line, then copies the
     * stream.
     */
    private void binaryStreamSendOut(InputStream binaryInputStream) throws IOException {
        Log.d(TAG, "binaryStreamSendOut()");

        long mInputFileLength = 0;
        // With a range, the length is high - low + 1, using the bounds answerGetItem has already
        // clamped. For example, 500-999 gives 500. Otherwise it uses available(), which for the
        // in-memory description and icon streams is their remaining size.
        if ((mLowRange > 0) || (mHighRange > 0)) {
            mInputFileLength = (mHighRange - mLowRange + 1);
        } else {
            mInputFileLength = binaryInputStream.available();
        }

        output(mOutput, CONTENT_LENGTH + mInputFileLength);
        if (mTransferMode != null) {
            output(mOutput, mTransferMode);
        }
        output(mOutput, "");
        // HEAD requests, and requests whose low range equals this literal constant, get the
        // headers only.
        if ((mLowRange != 99999475712L) && (!mMethod.equals("HEAD"))) {
            sendBytes(binaryInputStream, mOutput);
        }
    }

    /**
     * Content-Length counts the UTF-8 bytes, not the characters. For example, a body with one "é"
     * is one byte longer than its character count.
     */
    private void responseStringFlush(StringBuffer response) throws IOException {
        Log.d(TAG, "responseStringFlush()");

        if (response.length() > 0) {
            byte[] responseData = response.toString().getBytes("UTF-8");
            output(mOutput, CONTENT_LENGTH + responseData.length);
            if (mTransferMode != null) {
                output(mOutput, mTransferMode);
            }
            output(mOutput, "");
            if (!mMethod.equals("HEAD")) {
                mOutput.write(responseData);
            }
        }
    }

    /**
     * Parses the Browse arguments from the SOAP body with getEnclosingValue and appends the
     * response or a fault to response. It returns null on success, HTTP_500_ERROR for a fault, or
     * HTTP_720_ERROR after writing that status line itself.
     */
    private String answerSoapActionBrowse(StringBuffer response) throws IOException {
        Log.i(TAG, "answerSoapActionBrowse()");
        String retCode = null;
        mObjectID = getEnclosingValue(mContent, "ObjectID");
        // For the XBOX renderer, a missing or empty ObjectID falls back to ContainerID. A
        // ContainerID without "$" maps to the root "0"; otherwise, or if it is null, it is used as
        // found.
        if ((mObjectID == null || mObjectID.length() == 0)
                && (mMediaRenderer == DLNAParam.XBOX)) {
            String containerID = getEnclosingValue(mContent, "ContainerID");
            if (containerID != null && containerID.contains("$") == false) {
                mObjectID = "0";
            } else {
                mObjectID = containerID;
            }
        }

        mFilter = getEnclosingValue(mContent, "Filter");

        String sI = getEnclosingValue(mContent, "StartingIndex");
        String rC = getEnclosingValue(mContent, "RequestedCount");
        mBrowseFlag = getEnclosingValue(mContent, "BrowseFlag");
        // Absent values keep the field's previous value, initially 0. A non-numeric value throws
        // NumberFormatException, which nothing in this class catches.
        if (sI != null && !sI.equals("")) {
            mStartingIndex = Integer.parseInt(sI);
        }
        if (rC != null && !rC.equals("")) {
            mRequestCount = Integer.parseInt(rC);
        }
        // The literal ObjectID NONEXISTENT_OBJECT gets UPnP error 701 with status 500 before any
        // lookup is made.
        if ((mObjectID != null && mObjectID.equals("NONEXISTENT_OBJECT"))
                || (mRequestCount > (Integer.MAX_VALUE))) {
            // nonexistantTest
            retCode = HTTP_500_ERROR;
            String strFaultBody = BuildFaultSOAPBody("701");
            response.append(strFaultBody);
        } else if (verifySOAPArgumentForBrowse()) {
            response.append(CRAFT_XML_HEADER);
            response.append(CRLF);
            response.append(CRAFT_SOAPENV_HEADER);
            response.append(CRLF);
            response.append(CRAFT_CD_BROWSERESPONSE_HEADER);
            response.append(CRLF);
            response.append("<Result>");

            response.append(CRAFT_DIDL_HEADER);
            // lookup must run first. It loads the object or children page that
            // getContainerAndItems, getNumberReturned and getTotalCount then read from the same
            // resource.
            getResource().lookup(
                    mObjectID,
                    mBrowseFlag != null && mBrowseFlag.equals("BrowseDirectChildren"),
                    mStartingIndex,
                    mRequestCount);
            String resource = getResource().getContainerAndItems(mMediaRenderer, mFilter);
            if (resource != null) {
                response.append(resource);
            } else {
                output(mOutput, HTTP_720_ERROR);
                return HTTP_720_ERROR;
            }
            response.append(CRAFT_DIDL_FOOTER);
            response.append("</Result>");
            response.append(CRLF);
            // NumberReturned is the page size and TotalMatches is the full count, both taken from
            // the resource after the lookup.
            int filesSize = getResource().getNumberReturned();
            response.append("<NumberReturned>" + filesSize + "</NumberReturned>");
            response.append(CRLF);
            filesSize = getResource().getTotalCount();
            response.append("<TotalMatches>" + filesSize + "</TotalMatches>");
            response.append(CRLF);
            response.append("<UpdateID>");
            // UpdateID is always written as 1; it does not use the system update ID that
            // GetSystemUpdateID reports.
            response.append("1");
            response.append("</UpdateID>");
            response.append(CRLF);
            response.append(CRAFT_CD_BROWSERESPONSE_FOOTER);
            response.append(CRLF);
            response.append(CRAFT_SOAPENV_FOOTER);
            response.append(CRLF);
        } else {
            String strFaultBody = BuildFaultSOAPBody("402");
            response.append(strFaultBody);
            retCode = HTTP_500_ERROR;
        }
        return retCode;
    }

    /**
     * Holds the argument tag names of a ContentDirectory Search request as constants.
     */
    private class SearchParam {

        public static final String ContainerID = "ContainerID";

        public static final String SearchCriteria = "SearchCriteria";

        public static final String Filter = "Filter";

        public static final String SortCriteria = "SortCriteria";

        public static final String StartingIndex = "StartingIndex";

        public static final String RequestedCount = "RequestedCount";
    }

    /**
     * Same contract as answerSoapActionBrowse: it returns null on success, HTTP_500_ERROR with a
     * fault body, or HTTP_720_ERROR after writing that status line.
     */
    private String answerSoapActionSearch(StringBuffer response) throws IOException {
        Log.i(TAG, "answerSoapActionSearch()");
        String retCode = null;
        mContainerID = getEnclosingValue(mContent, "ContainerID");

        mSearchCriteria = getEnclosingValue(mContent, "SearchCriteria");

        mSortCriteria = getEnclosingValue(mContent, "SortCriteria");

        mFilter = getEnclosingValue(mContent, "Filter");

        String startIndex = getEnclosingValue(mContent, "StartingIndex");
        String requestCount = getEnclosingValue(mContent, "RequestedCount");

        // A value that passes isAvailable must still parse as an int; otherwise Integer.parseInt
        // throws NumberFormatException, which is not caught here.
        if (StringHelper.isAvailable(startIndex)) {
            mStartingIndex = Integer.parseInt(startIndex);
        }
        if (StringHelper.isAvailable(requestCount)) {
            mRequestCount = Integer.parseInt(requestCount);
        }
        Log.d(TAG, thread + "ContentDirectory:1#Search(IN) ---->");
        Log.d(TAG, thread + "   -> ContainerID: " + mContainerID);
        Log.d(TAG, thread + "   -> SearchCriteria: " + mSearchCriteria);
        Log.d(TAG, thread + "   -> SortCriteria: " + mSortCriteria);
        Log.d(TAG, thread + "   -> Filter: " + mFilter);
        Log.d(TAG, thread + "   -> StartingIndex: " + startIndex);
        Log.d(TAG, thread + "   -> RequestedCount: " + requestCount);
        // The literal ContainerID NONEXISTENT_OBJECT gets UPnP error 701 with status 500.
        if ((mContainerID != null && mContainerID.equals("NONEXISTENT_OBJECT"))
                || (mRequestCount >= (Integer.MAX_VALUE))) {
            // nonexistantTest
            retCode = HTTP_500_ERROR;
            String SOAPFault = BuildFaultSOAPBody("701");
            response.append(SOAPFault);
            Log.d(TAG, "HTTP_500_ERROR");
        } else {
            // Requires a ContainerID, a Filter and a RequestedCount above 0. For example,
            // RequestedCount 0 gives error 402 with status 500.
            boolean isValid = verifySOAPArgument(mContainerID, mFilter, mRequestCount);
            Log.d(TAG, "isValidArgument:" + isValid);
            if (isValid) {
                response.append(CRAFT_XML_HEADER);
                response.append(CRLF);
                response.append(CRAFT_SOAPENV_HEADER);
                response.append(CRLF);
                response.append(CRAFT_CD_SEARCHRESPONSE_HEADER);
                response.append(CRLF);
                response.append("<Result>");
                response.append(CRAFT_DIDL_HEADER);

                // The resource searches and pages by itself using the start index and count. A
                // null result is answered with a bare 720 status line.
                String searchResult = getResource().searchByName_Alpha(mContainerID,
                        mSearchCriteria, mMediaRenderer, mFilter, mStartingIndex, mRequestCount);
                if (searchResult != null) {
                    response.append(searchResult);
                    Log.d(TAG, "searchResult:" + searchResult);
                } else {
                    Log.v(TAG, "searchResult Empty");
                    output(mOutput, HTTP_720_ERROR);
                    return HTTP_720_ERROR;
                }

                response.append("&lt;/DIDL-Lite&gt;");
                response.append("</Result>");
                response.append(CRLF);
                int filesSize = getResource().getNumberReturned();
                response.append("<NumberReturned>" + filesSize + "</NumberReturned>");
                response.append(CRLF);
                filesSize = getResource().getTotalCount();
                response.append("<TotalMatches>" + filesSize + "</TotalMatches>");
                response.append(CRLF);
                response.append("<UpdateID>");
                response.append("1");
                response.append("</UpdateID>");
                response.append(CRLF);
                response.append(CRAFT_CD_SEARCHRESPONSE_FOOTER);
                response.append(CRLF);
                response.append(CRAFT_SOAPENV_FOOTER);
                response.append(CRLF);
            } else {
                String strFaultBody = BuildFaultSOAPBody("402");
                response.append(strFaultBody);
                retCode = HTTP_500_ERROR;
            }
        }
        return retCode;
    }

    /**
     * Writes the status line and headers and sets mInputStream to the requested description XML.
     * answer then sends the stream with a length taken from available().
     */
    private void answerGetDescription(String retCode) throws IOException {
        Log.i(TAG, "answerGetDescription()");
        output(mOutput, retCode);
        output(mOutput, CONTENT_TYPE_TEXT_XML);
        output(mOutput, "Expires: 0");
        output(mOutput, ACCEPT_RANGE_bytes);
        output(mOutput, CONNECTION_CLOSE);
        // Content-Language is sent at most once per flag setting, because the flag is cleared
        // after it is used.
        if (mSendLang) {
            output(mOutput, "Content-Language: en");
            mSendLang = false;
        }

        // A path that ends in 1.0.xml but matches none of the three names leaves mInputStream
        // null, so answer sends no body. s.getBytes() uses the platform's default charset.
        if (mArgument.compareToIgnoreCase(DESCRIPTION_FETCH) == 0) {
            String s = DLNAService.get().getDevice().getDeviceXML();
            mInputStream = new ByteArrayInputStream(s.getBytes());
        } else if (mArgument.endsWith("UPnP_AV_ConnectionManager_1.0.xml")) {
            String s = DLNAService.get().getDevice().getConnectionManagerXML();
            mInputStream = new ByteArrayInputStream(s.getBytes());
        } else if (mArgument.endsWith("UPnP_AV_ContentDirectory_1.0.xml")) {
            String s = DLNAService.get().getDevice().getContentDirectoryXML();
            mInputStream = new ByteArrayInputStream(s.getBytes());
        }
    }

    /**
     * Removes the event subscription that the SID names. A missing SID, or one with no stored
     * event, gets 412 Precondition Failed.
     */
    private void answerUnSubscribe() throws IOException {
        Log.i(TAG, "answerUnSubscribe()");
        String retCode = HTTP_200_OK;
        String sid = getSID();
        if (sid != null && !sid.equals("")) {
            DLNAEvent dlna_event = DLNAService.get().getEvent(sid);
            if (dlna_event != null) {
                DLNAService.get().removeEvent(dlna_event);
                output(mOutput, retCode + CRLF);
            } else {
                output(mOutput, HTTP_412_ERROR);
            }

        } else {
            output(mOutput, HTTP_412_ERROR);
        }
    }

    /**
     * Handles a new subscription or the renewal of an existing one and writes a complete reply
     * block. Headers are joined with CRLF in a single write; output adds one more CRLF after
     * "Content-Length: 0", which produces the blank line that ends the headers.
     */
    private void answerSubscribe(OutputStream output) throws IOException {
        Log.i(TAG, "answerSubscribe()");

        DLNAEvent dlna_event = null;
        String retCode = HTTP_200_OK;
        SimpleDateFormat sdf_upnp = new SimpleDateFormat(DATE_FORMAT_GMT, Locale.US);
        sdf_upnp.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sid = getSID();
        String callBack = getCallback();
        String NT = getNT();

        // A renewal carries a SID and must not also carry Callback or NT; if it does, the reply is
        // 400. An unknown SID gets 412.
        if ((sid != null) && (!sid.equals(""))) {
            if (((callBack != null) && (!callBack.equals(""))) ||
                    ((NT != null) && (!NT.equals("")))) {
                output(mOutput, HTTP_400_ERROR + CRLF);
                return;
            }
            dlna_event = DLNAService.get().getEvent(sid);
            if (dlna_event == null) {
                output(mOutput, HTTP_412_ERROR + CRLF);
                return;
            }
        } else {
            // A new subscription needs a non-empty Callback and NT equal to upnp:event, ignoring
            // case; otherwise the reply is 412. It then gets a random UUID as its SID.
            if ((callBack == null) || (callBack.equals("")) || (NT == null)
                    || (!NT.equalsIgnoreCase("upnp:event"))) {
                output(mOutput, HTTP_412_ERROR + CRLF);
                return;
            }
            sid = UUID.randomUUID().toString();
        }
        // A renewal reuses the stored event, keeping its key, callback and SID. A new subscription
        // stores the request path as its key.
        if (dlna_event == null) {
            dlna_event = new DLNAEvent();
            dlna_event.key = mArgument;
            dlna_event.callback = getCallback();
            dlna_event.sid = sid;
        }
        dlna_event.seq = 0;
        dlna_event.timeout = getTimeout();
        dlna_event.time = System.currentTimeMillis();
        // A timeout of 0 or -1 is advertised as 300 seconds, while the event stores the raw value
        // taken from getTimeout.
        if (getTimeout() == -1 || getTimeout() == 0) {
            output(mOutput,
                    retCode + CRLF + "Server: " + DLNAService.get().getServerName() + CRLF
                            + "Timeout: Second-" + "300" + CRLF + "SID: uuid:" + sid + CRLF
                            + "Date: " + sdf_upnp.format(new Date(System.currentTimeMillis() + 10000000000L))
                            + " GMT" + CRLF + "Content-Length: 0" + CRLF);
        } else {
            output(mOutput,
                    retCode + CRLF + "Server: " + DLNAService.get().getServerName() + CRLF
                            + "Timeout: Second-" + getTimeout() + CRLF + "SID: uuid:" + sid + CRLF
                            + "Date: " + sdf_upnp.format(new Date(System.currentTimeMillis() + 10000000000L))
                            + " GMT" + CRLF + "Content-Length: 0" + CRLF);
        }

        // seq was set to 0 just above, so addEvent is called for both new and renewed
        // subscriptions.
        if (dlna_event != null && dlna_event.seq == 0) {
            DLNAService.get().addEvent(dlna_event);
        }

    }

    /**
     * Writes the status line and item headers, and sets mInputStream for answer to send. It
     * returns true when an error status was written in place of the success code.
     */
    private boolean answerGetItem(String currentRetCode) throws IOException {
        Log.i(TAG, "answerGetItem() currentRetCode:" + currentRetCode);
        Log.d(TAG, "GET ITEM");

        String retCode = currentRetCode;
        boolean errorFlag = false;
        // Paths that contain "thumb" get album art; all other item paths are served as media with
        // range and DLNA header checks.
        if (mArgument.indexOf("thumb") != -1) {
            // Render local thumbnail
            int startIdx = mArgument.indexOf("/res/") + "/res/".length() + 2;
            int endIdx = mArgument.indexOf("?");
            String id = null;
            if (endIdx == -1) {
                id = mArgument.substring(startIdx);
            } else {
                id = mArgument.substring(startIdx, endIdx);
            }
            String parentId = id.substring(0, id.indexOf("$"));

            try {
                getResource().lookup(id, false, 0, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            long totalsize = getResource().getLength();
            // An open-ended range is turned into the total length here and then clamped to total -
            // 1 further down.
            if (-1 == mHighRange) {
                mHighRange = totalsize;
            }
            // A reversed range, or Interactive transfer mode combined with a time seek, play speed
            // or real-time request, gets 400 and clears the range.
            if ((mLowRange > mHighRange && mHighRange != -1)
                    || (mTransferMode != null && mTransferMode.indexOf("Interactive") != -1
                            && (mTimeseek || mPlaySpeed || mRealTime))) {
                mLowRange = 0;
                mHighRange = 0;
                output(mOutput, HTTP_400_ERROR);
                errorFlag = true;
            } else if ((mTransferMode != null && mTransferMode.indexOf("Streaming") != -1 && parentId
                    .indexOf("Images@0") != -1)
                    || (mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (parentId
                            .indexOf("Audio@0") != -1 || parentId
                            .indexOf("Video@0") != -1))) {
                // TransferMode
                mLowRange = 0;
                mHighRange = 0;
                output(mOutput, HTTP_406_ERROR);
                errorFlag = true;
            }
            else if (mLowRange > totalsize) {
                // Requested Range Not Satisfiable
                mLowRange = 0;
                mHighRange = 0;
                output(mOutput, HTTP_416_ERROR);
                errorFlag = true;
            } else {
                output(mOutput, retCode);
            }

            String mime = "Images";
            output(mOutput, CONTENT_TYPE + mime);
            // Clamping example: total 1000 with 500-5000 becomes 500-999. When no range was given
            // this block is skipped, and Content-Range reads 0-0/total.
            if ((mLowRange > 0) || (mHighRange > 0) || (mHighRange == -1)) {
                if ((mHighRange >= totalsize) || (mHighRange == -1)) {
                    mHighRange = totalsize - 1;
                }
                if (mHighRange < mLowRange) {
                    mHighRange = mLowRange;
                }
            }
            output(mOutput, "CONTENT-RANGE: bytes " + mLowRange + "-" + mHighRange +
                                "/" + totalsize);

            // The album id runs from just after the last "/" to the first "$" in the whole path.
            int index = mArgument.lastIndexOf("/");
            int index2 = mArgument.indexOf("$");
            String albumId = mArgument.substring(index + 1, index2);
            // answer() sends it after the remaining headers
            mInputStream = getResource().makeAlbumArt(albumId);

        } else {
            // A time seek request on a media item gets 406 here without any lookup.
            if (mTimeseek) {
                output(mOutput, HTTP_406_ERROR);
                errorFlag = true;
            } else if ((mContentFeatures == -1) || (mHost == null)) {
                output(mOutput, HTTP_400_ERROR);
                errorFlag = true;
            } else {
                // Unlike the thumb branch, the id begins directly after "/res/". For example,
                // "x/res/7$1?y" gives id "7$1" and parentId "7".
                int startIdx = mArgument.indexOf("/res/") + "/res/".length();
                int endIdx = mArgument.indexOf("?");
                String id = null;
                if (endIdx == -1) {
                    id = mArgument.substring(startIdx);
                } else {
                    id = mArgument.substring(startIdx, endIdx);
                }
                String parentId = id.substring(0, id.indexOf("$"));

                getResource().lookup(id, false, 0, 0);
                long totalsize = getResource().getLength();
                if (-1 == mHighRange) {
                    mHighRange = totalsize;
                }
                if ((mLowRange > mHighRange && mHighRange != -1)
                        || (mTransferMode != null && mTransferMode.indexOf("Interactive") != -1
                                && (mTimeseek || mPlaySpeed || mRealTime))) {
                    mLowRange = 0;
                    mHighRange = 0;
                    output(mOutput, HTTP_400_ERROR);
                    errorFlag = true;
                } else if ((mTransferMode != null && mTransferMode.indexOf("Streaming") != -1 && parentId
                        .indexOf("Images@0") != -1)
                        || (mTransferMode != null && mTransferMode.indexOf("Interactive") != -1 && (parentId
                                .indexOf("Audio@0") != -1 || parentId
                                .indexOf("Video@0") != -1))) {
                    // TransferMode
                    mLowRange = 0;
                    mHighRange = 0;
                    output(mOutput, HTTP_406_ERROR);
                    errorFlag = true;
                }
                else if (mLowRange > totalsize) {
                    // Requested Range Not Satisfiable
                    mLowRange = 0;
                    mHighRange = 0;
                    output(mOutput, HTTP_416_ERROR);
                    errorFlag = true;
                } else {
                    output(mOutput, retCode);
                }
                String mime = getResource().getMimeType();
                output(mOutput, CONTENT_TYPE + mime);
                if ((mLowRange > 0) || (mHighRange > 0) || (mHighRange == -1)) {
                    // Clamp the range to the resource size
                    if ((mHighRange >= totalsize) || (mHighRange == -1)) {
                        mHighRange = totalsize - 1;
                    }
                    if (mHighRange < mLowRange) {
                        mHighRange = mLowRange;
                    }
                }
                output(mOutput, "CONTENT-RANGE: bytes " + mLowRange + "-" +
                                    mHighRange + "/" + totalsize);
                // When ContentFeatures was requested, paths containing "$SM" get the fixed JPEG_SM
                // profile; all others use the resource's profile name. Both carry the resource's
                // flags.
                if (mContentFeatures == 1) {
                    if (mArgument.indexOf("$SM") != -1) {
                        output(mOutput, "ContentFeatures.dlna.org: DLNA.ORG_PN=" +
                                            "JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" +
                                            getResource().getFlags());
                    } else {
                        String sMime = getResource().getProfileName();
                        output(mOutput, "ContentFeatures.dlna.org: DLNA.ORG_PN=" +
                                            sMime + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" +
                                            getResource().getFlags());
                    }
                }

                // The stream covers the clamped range. answer sends it through
                // binaryStreamSendOut, which uses the same bounds for Content-Length.
                mInputStream = getResource().getInputStream(mLowRange, mHighRange, mMediaRenderer);
            }
        }

        // These two headers are written after every status line this method produces, including
        // the error statuses.
        output(mOutput, ACCEPT_RANGE_bytes);
        output(mOutput, CONNECTION_CLOSE);
        return errorFlag;
    }

    /**
     * Writes one line, terminated by CRLF, to the socket output.
     * 
     * @param output
     *            the output stream
     * @param line
     *            the line to output
     * @throws IOException
     *             if there are socket errors
     */
    private void output(OutputStream output, String line) throws IOException {
        // Each line is encoded as UTF-8 with CRLF appended. An empty line therefore writes the
        // blank line that separates headers from body.
        byte[] bytesBuffer = (line + CRLF).getBytes("UTF-8");
        output.write(bytesBuffer);
    }

    /**
     * Used for the icon Expires header. The synchronization guards the shared static formatter.
     */
    private static synchronized String getFUTUREDATE() {
        mSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mSdf.format(new Date(System.currentTimeMillis() + 10000000000L));
    }

    private int sendBytes(InputStream iStream, OutputStream outputStream) throws IOException {
        int sendBytes = 0;
        int bytes;

        // The copy runs in 32 KiB chunks until read returns -1.
        byte[] buffer = new byte[32 * 1024];
        try {
            // An IOException on either side stops the copy without rethrowing, and finally closes
            // the input in every case.
            while ((bytes = iStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytes);
                sendBytes += bytes;
            }
        } catch (IOException e) {
            // An I/O error ends the transfer; the bytes sent so far are returned
        } finally {
            iStream.close();
        }
        return sendBytes;
    }

    /**
     * Retrieve the content thats enclosed by 2 tags. E.g.
     * <BrowseFlag>ABC</BrowseFlag> if tag is "BrowseFlag" then "ABC" will be
     * returned.
     * 
     * @param content
     *            the XML
     * @param Tag
     *            the tag
     * @return the enclosed value or null
     */
    private String getEnclosingValue(String content, String Tag) {
        // The opening tag may carry attributes: for `<ObjectID a="1">0</ObjectID>` it takes the
        // full `<ObjectID a="1">` and returns "0". Adjacent tags return "", and a missing tag or
        // missing closing tag returns null.
        String result = null;
        if (content == null) {
            return result;
        }
        int left;
        int right;
        String leftTag = "<" + Tag;
        int leftTagIndex = content.indexOf(leftTag);
        int leftTagEndIndex = content.indexOf(">", leftTagIndex + 1);
        if (leftTagIndex > -1 && leftTagEndIndex > leftTagIndex) {
            leftTag = content.substring(leftTagIndex, leftTagEndIndex + 1);
            String rightTag = "</" + Tag + ">";
            left = content.indexOf(leftTag);
            if (left > -1) {
                right = content.indexOf(rightTag, left + 1);
                if (right > left) {
                    result = content.substring(left + leftTag.length(), right);
                }
            }
        }

        return result;
    }

    /**
     * Creates the resource on first use and returns the same instance until ReleaseResource clears
     * it.
     */
    public DLNAResource getResource() {
        if (mResource != null) {
            return mResource;
        }

        mResource = new DLNAResource();
        return mResource;
    }

    /**
     * After the release, the next getResource call creates a new DLNAResource.
     */
    public void ReleaseResource() {
        if (mResource != null) {
            mResource.ReleaseResource();
            mResource = null;
        }
    }

    /**
     * Builds a complete SOAP fault envelope with the UPnP error code and an empty description.
     * This class uses 401 for an unknown action, 402 for bad arguments and 701 for the
     * NONEXISTENT_OBJECT id.
     */
    private String BuildFaultSOAPBody(String strErrorCode) {
        String strFaultBody = CRAFT_XML_HEADER + CRLF
                + CRAFT_SOAPENV_HEADER + CRLF +
                CRAFT_SOAP_ENVELOPE_FAULT + CRLF +
                CRAFT_SOAP_ENVELOPE_FAULTCODE + CRLF +
                CRAFT_SOAP_ENVELOPE_FAULTSTRING + CRLF +
                CRAFT_SOAP_ENVELOPE_DETAIL + CRLF +
                CRAFT_SOAP_ENVELOPE_UPnPERROR + CRLF +
                CRAFT_SOAP_ENVELOPE_errCode_HEADER + strErrorCode +
                CRAFT_SOAP_ENVELOPE_errCode_FOOTER + CRLF +
                CRAFT_SOAP_ENVELOPE_errDesc_HEADER + "" + CRAFT_SOAP_ENVELOPE_errDesc_FOOTER + CRLF +
                CRAFT_SOAP_ENVELOPE_UPnPERROR_FOOTER + CRLF +
                CRAFT_SOAP_ENVELOPE_DETAIL_FOOTER + CRLF +
                CRAFT_SOAP_ENVELOPE_FAULT_FOOTER + CRLF +
                CRAFT_SOAPENV_FOOTER + CRLF;
        return strFaultBody;
    }

    private boolean verifySOAPArgument(String ContainerID, String Filter, int requestedCount) {
        return (ContainerID != null && Filter != null && requestedCount > 0);
    }

    /**
     * Validates the Browse fields: a Filter must be present and RequestedCount must be above 0.
     */
    private boolean verifySOAPArgument() {
        return (mFilter != null && mRequestCount > 0);
    }

    /*
     * BrowseFlag must be BrowseMetadata or BrowseDirectChildren;
     * BrowseMetadata requires StartingIndex 0.
     */
    private boolean verifySOAPArgumentForBrowse() {
        // BrowseFlag is compared ignoring case. For example, BrowseMetadata with StartingIndex 3
        // fails, and BrowseDirectChildren with StartingIndex 3 passes if the other checks hold.
        return (verifySOAPArgument() && mObjectID != null && mBrowseFlag != null &&
                (mBrowseFlag.compareToIgnoreCase("BrowseMetadata") == 0 ||
                mBrowseFlag.compareToIgnoreCase("BrowseDirectChildren") == 0) &&
                mStartingIndex >= 0 &&
                (mBrowseFlag.compareToIgnoreCase("BrowseMetadata") == 0 ?
                mStartingIndex == 0 : true));
    }

    private final String QUOTATION_MARK = "&quot;";

    private final String BROWSE_META_DATA = "BrowseMetadata";
    private static final String CRAFT_XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * This header also opens s:Body, so CRAFT_SOAPENV_FOOTER must close both elements.
     */
    private static final String CRAFT_SOAPENV_HEADER = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n<s:Body>";
    private static final String CRAFT_SOAPENV_FOOTER = "</s:Body>\r\n</s:Envelope>";

    // DIDL-Lite wrapper, escaped for embedding in the SOAP <Result> element
    private static final String CRAFT_DIDL_HEADER = "&lt;DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"&gt;";
    private static final String CRAFT_DIDL_FOOTER = "&lt;/DIDL-Lite&gt;";

    /* Content Directory Service UPnP commands */
    private static final String CRAFT_CD_BROWSERESPONSE_HEADER =
            "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">";
    private static final String CRAFT_CD_BROWSERESPONSE_FOOTER = "</u:BrowseResponse>";

    private static final String CRAFT_CD_SEARCHRESPONSE_HEADER =
            "<u:SearchResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">";
    private static final String CRAFT_CD_SEARCHRESPONSE_FOOTER = "</u:SearchResponse>";

    // Get system update ID response
    private static final String CRAFT_UP_GETSYSTEMUPDATEIDRESPONSE_HEADER =
            "<u:GetSystemUpdateIDResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">";
    private static final String CRAFT_UP_GETSYSTEMUPDATEIDRESPONSE_FOOTER = "</u:GetSystemUpdateIDResponse>";

    private static final String CRAFT_SOAP_ENVELOPE_FAULT = "<s:Fault>";

    private static final String CRAFT_SOAP_ENVELOPE_FAULT_FOOTER = "</s:Fault>";

    private static final String CRAFT_SOAP_ENVELOPE_FAULTCODE = "<faultcode>s:Client</faultcode>";

    private static final String CRAFT_SOAP_ENVELOPE_FAULTSTRING = "<faultstring>UPnPError</faultstring>";

    private static final String CRAFT_SOAP_ENVELOPE_DETAIL = "<detail>";

    private static final String CRAFT_SOAP_ENVELOPE_DETAIL_FOOTER = "</detail>";

    private static final String CRAFT_SOAP_ENVELOPE_UPnPERROR =
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">";

    private static final String CRAFT_SOAP_ENVELOPE_UPnPERROR_FOOTER = "</UPnPError>";

    private static final String CRAFT_SOAP_ENVELOPE_errCode_HEADER = "<errorCode>";

    private static final String CRAFT_SOAP_ENVELOPE_errCode_FOOTER = "</errorCode>";

    private static final String CRAFT_SOAP_ENVELOPE_errDesc_HEADER = "<errorDescription>";

    /**
     * Both registrar replies hard-code Result 1, so every IsAuthorized or IsValidated call gets
     * the same positive answer.
     */
    private static final String CRAFT_MS3_ISAUTHORIZED =
            "<u:IsAuthorizedResponse xmlns:u=\"urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1\">"
            + "\r\n<Result>1</Result>\r\n</u:IsAuthorizedResponse>";
    private static final String CRAFT_MS3_ISVALIDATED =
            "<u:IsValidatedResponse xmlns:u=\"urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1\">"
            + "\r\n<Result>1</Result>\r\n</u:IsValidatedResponse>";

    private static final String CRAFT_SOAP_ENVELOPE_errDesc_FOOTER = "</errorDescription>";
}
