/*
 * Parses a Firebase data map into the fields of one alert. The constructor runs makeMessage, which
 * reads MessageType and passes the message to the warning or test parser. A null message or a
 * parse failure resets the fields through init, which sets the type to INVALID_MESSAGE. Callers
 * read the result through the getters.
 */
package kr.synorex.com.w4.pushapp.gcm;

import com.google.firebase.messaging.RemoteMessage;

public class WarningNotiMessage {
    /**
     * Values of the MessageType key; 0 is also the type when the key is missing.
     */
    public static final int INVALID_MESSAGE = 0;
    public static final int WARNING_MESSAGE = 1;
    public static final int TEST_MESSAGE = 2;

    private String _title;

    private int _msg_type;
    private int _agent_id;
    private int _serial_id;
    private int _controller_id;
    private String _name;
    private String _time;
    private int _occur_count;
    private int _clear_count;
    private String _occur_string;
    private String _clear_string;
    private String _message;
    private String _protocol;

    public WarningNotiMessage(RemoteMessage msg) {
        makeMessage(msg);
    }

    /**
     * Fallback state: type INVALID_MESSAGE, ids and counts 0, strings empty.
     */
    private void init() {
        _title = "";
        _msg_type = INVALID_MESSAGE;
        _agent_id = 0;
        _serial_id = 0;
        _controller_id = 0;

        _name = "";
        _time = "";
        _occur_count = 0;
        _clear_count = 0;
        _occur_string = "";
        _clear_string = "";
        _protocol = "";
    }

    public String getTitle() {
        return _title;
    }

    public int getMessgeType() {
        return _msg_type;
    }

    public int getAgentID() {
        return _agent_id;
    }

    public int getSerialID() {
        return _serial_id;
    }

    public int getControllerID() {
        return _controller_id;
    }

    public String getName() {
        return _name;
    }

    public String getTime() {
        return _time;
    }

    public int getOccurCount() {
        return _occur_count;
    }

    public int getClearCount() {
        return _clear_count;
    }

    public String getOccur() {
        return _occur_string;
    }

    public String getClear() {
        return _clear_string;
    }

    public String getMessage() {
        return _message;
    }

    public String getProtocol() {
        return _protocol;
    }

    /**
     * A non-numeric MessageType, id or count throws NumberFormatException, which is caught here so
     * the message becomes INVALID instead of half filled. A type other than 1 or 2 sets no other
     * field, so the string getters then return null.
     */
    private void makeMessage(RemoteMessage msg) {
        if (msg == null) {
            init();
        } else {
            try {
                if (msg.getData().get("MessageType") != null) {
                    _msg_type = Integer.parseInt(msg.getData().get("MessageType"));
                }
                switch (_msg_type) {
                    case WARNING_MESSAGE:
                        makeWarningMessage(msg);
                        break;
                    case TEST_MESSAGE:
                        makeTestMessage(msg);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                init();
            }
        }
    }

    /**
     * Missing numeric keys keep 0 and missing string keys become null. The display text always
     * starts with the name line and adds the occurrence and clearance lines only when their counts
     * are positive. For example, Name P1, OccurCount 2, OccurMsg X and ClearCount 0 give
     * "장비명:P1\n발생(2건):X\n".
     */
    private void makeWarningMessage(RemoteMessage msg) {
        _title = msg.getData().get("Title");
        if (msg.getData().get("AgentID") != null) {
            _agent_id = Integer.parseInt(msg.getData().get("AgentID"));
        }
        if (msg.getData().get("SerialID") != null) {
            _serial_id = Integer.parseInt(msg.getData().get("SerialID"));
        }
        if (msg.getData().get("ControllerID") != null) {
            _controller_id = Integer.parseInt(msg.getData().get("ControllerID"));
        }
        _name = msg.getData().get("Name");
        _time = msg.getData().get("Time");
        _protocol = msg.getData().get("Protocol");
        if (msg.getData().get("OccurCount") != null) {
            _occur_count = Integer.parseInt(msg.getData().get("OccurCount"));
        }
        if (msg.getData().get("ClearCount") != null) {
            _clear_count = Integer.parseInt(msg.getData().get("ClearCount"));
        }
        _occur_string = msg.getData().get("OccurMsg");
        _clear_string = msg.getData().get("ClearMsg");
        StringBuilder sb = new StringBuilder();
        sb.append("장비명:" + _name + "\n");
        if (_occur_count > 0)
            sb.append("발생(" + _occur_count + "건):" + _occur_string + "\n");
        if (_clear_count > 0)
            sb.append("해제(" + _clear_count + "건):" + _clear_string + "\n");
        _message = sb.toString();
    }

    /**
     * Test messages carry only a title, a time and the Comment text, which becomes the message
     * body.
     */
    private void makeTestMessage(RemoteMessage msg) {
        _title = msg.getData().get("Title");
        _time = msg.getData().get("Time");
        _message = msg.getData().get("Comment");
    }

}
