package zallera.tkp_push_message.issue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.util.TKPUtil;

/**
 * Date picker dialog; the chosen date reaches the caller as a "yyyy-MM-dd" string in the OK
 * button's tag.
 */
public class CalendarDialog extends Dialog
{
    /** ----------------------- 인터페이스 및 클래스 변수 선언 ----------------------- **/
    private static final String TAG = "CalendarDialog";
    /** ---------------------------------------------------------------------- **/


    /** ----------------------- 사용자 화면 컴포넌트 변수 선언 ----------------------- **/
    private View.OnClickListener mClickListener;		// 확인, 취소버튼 클릭 이벤트
    private MaterialCalendarView mCalendar;
    private Button mOkBtn;
    private Button mCancelBtn;
    private String mSelectedDate;
    /** ---------------------------------------------------------------------- **/


    /** ----------------------- 클래스 기본 생성자 및 이벤트 ----------------------- **/
    public CalendarDialog(Context context, String date, View.OnClickListener listener)
    {
        // 부모 클래스 생성자 호출
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Expected as "yyyy-MM-dd"; it is parsed in onCreate and also used as the default OK tag.
        mSelectedDate = date;
        mClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 화면 밝기(라이트) 설정
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        // 해당 클래스(Activity)와 XML(View 레이아웃) 연결
        setContentView(R.layout.calendar);

        // 컴포넌트 초기화 및 이벤트 바인드
        initialise();

        // initialise must run first, since the calendar and OK button are looked up there.
        Date date = TKPUtil.convertStrToDate(mSelectedDate, "yyyy-MM-dd");
        mCalendar.setCurrentDate(date);									// 현재 달력 위치(년 월)
        mCalendar.setSelectedDate(date);									// 달력 선택 상태
        // Keeps a result even if the user presses OK without touching the calendar.
        mOkBtn.setTag(mSelectedDate);										// 확인버튼 클릭시 넘겨줄 날짜 기본값
    }


    /** -------------------------- View Init & Bind Function Area -------------------------- **/
    /**
     * 함수명 : initialise
     * 기   능 : 컨포넌트 초기화 및 이벤트 바인드 처리 함수
     * 매개변수 : 없음
     * 반환값 : 없음
     **/
    private void initialise()
    {
        mCalendar = findViewById(R.id.calendar);
        int thisYear = CalendarDay.from
                (new Date()).getYear();
        // Selectable range spans three years either side of the current year, e.g. 2021-01-01 to
        // 2027-12-31 when the current year is 2024. CalendarDay counts months from 0.
        mCalendar.state().edit()
                .setMinimumDate(CalendarDay.from(thisYear - 3, Calendar.JANUARY, 1))
                .setMaximumDate(CalendarDay.from(thisYear + 3, Calendar.DECEMBER, 31))
                .commit();
        mCalendar.setOnDateChangedListener(new OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected)
            {
                // The selected date is read from the widget; a null selection leaves the previous
                // tag in place.
                CalendarDay d = widget.getSelectedDate();
                if(d != null)
                {
                    mOkBtn.setTag(TKPUtil.convertDateToStr(d.getDate(), "yyyy-MM-dd"));
                }
            }
        });

        mCalendar.setTitleAnimationOrientation(MaterialCalendarView.VERTICAL);	// 달력 연월 이동 애니메이션 세로축 설정

        mCancelBtn = findViewById(R.id.cancle_btn);
        mOkBtn = findViewById(R.id.ok_btn);

        // Both buttons share one listener, so it has to tell them apart by view id.
        if(mClickListener != null)
        {
            mCancelBtn.setOnClickListener(mClickListener);
            mOkBtn.setOnClickListener(mClickListener);
        }
    }
    /** ---------------------------------------------------------------------- **/
}
