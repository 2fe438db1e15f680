/*
 * Central constants for the app: server host names and base addresses, the endpoint URLs built
 * from them, activity request and result codes, form "mode" values, shared-preference keys and
 * list option tables. Every field here is a compile-time constant, so each URL is a fixed string
 * formed by concatenation, and changing a host or port here moves every endpoint derived from it.
 * The nested INTENT, HTTP and SHARED_PREFERENCES classes only group names and hold no state.
 */
package zallera.tkp_push_message.Static;

public class StaticValue {
    public final static boolean IS_TEST = true;

    public final static String SERVER =  "push-server.example";
    public final static String PUSH_SERVER =  "push-server.example";
    public final static String PROJECT_ID = "YOUR_PROJECT_ID";
    public final static String ISSUE_URL = "http://push-server.example:7000/ipms_admin";
    public final static String URL = "http://"+ PUSH_SERVER + ":8090/ipms/api/push.do";

    public final static String URL_ISSUE_WEBSOCKET = "ws://"+PUSH_SERVER+":8091/";
    /**
     * ISSUE_OPTION_NAME and ISSUE_OPTION_STATE are parallel arrays, as are ISSUE_ORDER_NAME and
     * ISSUE_ORDER_BY below: the label at index i goes with the value at the same index, so index 1
     * pairs with state "C" and with order column "importance_code". Keep each pair the same length
     * and order when adding entries.
     */
    public final static String[] ISSUE_OPTION_NAME= {"진행 이슈함", "완료 이슈함", "삭제 이슈함"};
    public final static String[] ISSUE_OPTION_STATE = {"", "C", "D"};
    public final static String[] ISSUE_ORDER_NAME = {"최신", "긴급", "완료일"};
    public final static String[] ISSUE_ORDER_BY = {"", "importance_code", "complete_dt"};

    /**
     * Request codes run from 1000 to 1016 and result codes from 1999 up, so the two sets do not
     * overlap; a new code should stay unique within this class.
     */
    public class INTENT {
        public static final int REQUEST_CODE_CURRENT_DATA = 1000;
        public static final int REQUEST_CODE_PAST_DATA = 1001;
        public static final int REQUEST_CODE_MPS_DATA = 1002;
        public static final int REQUEST_CODE_MAIN_DATA = 1003;
        public static final int REQUEST_CODE_ISSUE_CREATE = 1010;
        public static final int REQUEST_CODE_GROUP_LIST = 1011;
        public static final int REQUEST_CODE_GROUP_CREATE = 1012;
        public static final int REQUEST_CODE_MEMBER_LIST = 1013;
        public static final int REQUEST_CODE_ISSUE_DATA = 1014;
        public static final int REQUEST_EXTERNAL_STORAGE = 1015;
        public static final int REQUEST_CODE_OBSERVER_LIST = 1016;

        public static final int RESULT_CODE_LOGOUT = 1999;
        public static final int RESULT_CODE_ISSUE_DATA_MODIFY = 2000;
        public static final int RESULT_CODE_ISSUE_DATA_DELETE = 2001;
        public static final int RESULT_CODE_BADGE_MODIFY = 2002;
    }

    public class HTTP {
        public static final String MODE_LOGIN_MEMBER = "LogInMember";
        public static final String MODE_LOGIN_SAVE_TOKEN = "LogInSaveToken";
        public static final String MODE_MSG_RCV_SUCCESS = "MsgRcvSuccess";
        public static final String MODE_GET_GROUP_INFO = "GetGroupInfo";
        public static final String MODE_APPLY_MEMBER = "ApplyMember";
        public static final String MODE_SAVE_TOKEN = "SaveToken";


        public static final String URL_GET_ISSUE_LIST = ISSUE_URL+"/issue/list";
        public static final String URL_ISSUE_CODE_BADGE = ISSUE_URL+"/issue/codebadge";
        public static final String URL_CREATE_ISSUE = ISSUE_URL+"/issue/create";
        public static final String URL_UPDATE_ISSUE = ISSUE_URL+"/issue/update";
        public static final String URL_DELETE_ISSUE= ISSUE_URL+"/issue/delete";

        public static final String URL_GET_ISSUE_GROUP_MAIN = ISSUE_URL+"/issue/group/main";
        public static final String URL_GET_ISSUE_GROUP = ISSUE_URL+"/issue/group";
        public static final String URL_UPDATE_ISSUE_GROUP_ORDER = ISSUE_URL+"/issue/groupOrder/update";
        public static final String URL_CREATE_ISSUE_GROUP = ISSUE_URL+"/issue/group/create";
        public static final String URL_UPDATE_ISSUE_GROUP = ISSUE_URL+"/issue/group/update";
        public static final String URL_DELETE_ISSUE_GROUP= ISSUE_URL+"/issue/group/delete";

        public static final String URL_GET_ISSUE_MEMBER= ISSUE_URL+"/issue/groupMember";
        public static final String URL_GET_ISSUE_DATA= ISSUE_URL+"/issue/data";

        public static final String URL_GET_ISSUE_CODE= ISSUE_URL+"/issue/code";
        public static final String URL_GET_ISSUE_AUTH= ISSUE_URL+"/issue/auth";
        public static final String URL_ISSUE_BADGE = ISSUE_URL+"/issue/badge";
        public static final String URL_ISSUE_BOILERPLATE = ISSUE_URL+"/issue/boilerplate";

        /**
         * URL_ISSUE_VIEWER and URL_ISSUE_IMAGE end with a slash, ready for a path segment to be
         * appended, unlike the other endpoints.
         */
        public static final String URL_ISSUE_VIEWER =  ISSUE_URL+ "/issue/viewer/";
        public static final String URL_ISSUE_TALK =  ISSUE_URL+ "/issue/talk";
        public static final String URL_ISSUE_TALK_DATA =  ISSUE_URL+ "/issue/talk/images";
        public static final String URL_SEND_TALK = ISSUE_URL +"/issue/talk/send";
        public static final String URL_ISSUE_IMAGE = ISSUE_URL+ "/upload/talk/";

        /* 이전, 다음 이미지 가기*/
        public static final String URL_ISSUE_TALK_IMAGE_PREV_PAGE =  ISSUE_URL+ "/issue/talk/images/prev";
        public static final String URL_ISSUE_TALK_IMAGE_NEXT_PAGE =  ISSUE_URL+ "/issue/talk/images/next";


        /* 이미지 업로드 */
        public static final String URL_ISSUE_IMAGE_UPLOAD =  ISSUE_URL+ "/upload/upload_file_ok.jsp";


    }

    public class SHARED_PREFERENCES {
        public static final String NAME = "ewha_data";
        public static final String KEY_LOGIN = "login";
        public static final String KEY_NAME = "name";
        public static final String KEY_USERKEY = "userkey";
        public static final String KEY_ISSUE_CODE = "issue_code";
        public static final String KEY_ISSUE_OPTION = "issue_option";
        public static final String KEY_ISSUE_ORDER = "issue_order";
    }

    /**
     * Consecutive positions 0 to 4, one per field of a code entry; a new field would take index 5.
     */
    public static final int INDEX_CODE_ID = 0;
    public static final int INDEX_CODE_NAME = 1;
    public static final int INDEX_CODE_ORDER = 2;
    public static final int INDEX_CODE_VAL = 3;
    public static final int INDEX_CODE_USABLE = 4;
}
