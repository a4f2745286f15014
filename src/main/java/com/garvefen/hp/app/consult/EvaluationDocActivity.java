/*
 * Lets the user rate a consultation's doctor with stars, preset tags and a free-text comment, then
 * either hands the rating back to the calling screen or posts it to the server. onCreate builds
 * the views, fills the tag-to-code map and reads the incoming extras, in that order. The submit
 * click checks that a star was chosen, turns the adapter's selected tag strings into a
 * comma-separated code list, and then branches on cStatus. With cStatus 0 it packs everything into
 * backDataIntent and closes at once. Otherwise it calls EvaluationDocPresenter, which calls back
 * evaluationOver only when the server reports success.
 */
package com.garvefen.hp.app.consult;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.StarRatingBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EvaluationDocActivity extends BaseActivity implements EvaluationDocView {

  /**
   * Result-intent key for the doctorIsReplay flag that was read from EXT_DOCTOR_IS_REPLAY. EXT_CID
   * and EXT_DID serve as both incoming and result keys.
   */
  public static final String EXT_IS_REPLAY = "ext_is_replay";
  /**
   * 问诊的id
   */
  public static final String EXT_CID = "cid";
  /**
   * 标识(固定为1)
   */
  public static final String EXT_TYPE = "ext_type";
  /**
   * 用户ID
   */
  public static final String EXT_UID = "ext_uid";
  /**
   * 标识固定为1
   */
  public static final String EXT_CTYPE = "ext_ctype";
  /**
   * ⭐数量
   */
  public static final String EXT_NUM = "ext_num";
  /**
   * 对应标签，标签解释（1.专业 2.态度好 3.很有耐心 4.美 5.太赞了 6.回复快）
   */
  public static final String EXT_TAG = "ext_tag";
  /**
   * 评价内容
   */
  public static final String EXT_CONTENT = "ext_content";
  /**
   * 确定本次问诊完成
   */
  public static final String EXT_STATUS = "ext_status";
  /**
   * Incoming extras: cid and did are required, because initData finishes the screen if either is
   * empty. cStatus defaults to 1 and isReplay defaults to false.
   */
  public static final String EXT_DID = "did";
  public static final String EXT_C_STATUS = "cStatus";
  public static final String EXT_DOCTOR_IS_REPLAY = "isReplay";
  /**
   * Built only on the cStatus 0 path. On the presenter path it stays null, so evaluationOver then
   * sets result code 200 with no data intent.
   */
  private Intent backDataIntent;
  private EvaluationDocPresenter mPresenter;
  private StarRatingBar mRatingBar;
  private RecyclerView mRvTags;

  private Adapter mAdapter;
  private ArrayList<String> mTags;
  private EditText mEtEvaluation;
  private TextView mTvTextNum;
  private TextView btnTvEvaluation;
  private String cid;
  private String did;
  /**
   * -1 means no star has been chosen yet. Submission is refused until the rating listener
   * overwrites it.
   */
  private int num = -1;
  private int consualtStatus = 1;
  private boolean doctorIsReplay = false;


  /**
   * Maps each tag's display string to the code 1 to 6 that is sent out. The submit handler unboxes
   * the looked-up value, so every string in mTags must be a key here.
   */
  private Map<String, Integer> transition = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_evaluation_doc);
    mPresenter = new EvaluationDocPresenter(this);
    initView();
    // initTag runs before any click can happen, so the map is already full when the submit handler
    // reads it.
    initTag();
    initData();
  }

  private void initTag() {
    transition.put(getString(R.string.professional), 1);
    transition.put(getString(R.string.good_service_attitude), 2);
    transition.put(getString(R.string.very_patient), 3);
    transition.put(getString(R.string.nice), 4);
    transition.put(getString(R.string.very_satisfied), 5);
    transition.put(getString(R.string.reply_quickly), 6);
  }

  private void initData() {
    cid = getIntent().getStringExtra(EXT_CID);
    did = getIntent().getStringExtra(EXT_DID);
    consualtStatus = getIntent().getIntExtra(EXT_C_STATUS, consualtStatus);
    doctorIsReplay = getIntent().getBooleanExtra(EXT_DOCTOR_IS_REPLAY, doctorIsReplay);
    // finish() does not end onCreate early; the views are already built and the activity closes
    // afterwards.
    if (StringUtils.isEmpty(cid) || StringUtils.isEmpty(did)) {
      finish();
    }
  }

  private void initView() {
    title().setTitle(R.string.evaluation_doc);
    mRatingBar = findViewById(R.id.rating_bar);
    mRvTags = findViewById(R.id.rv_slogan);
    mEtEvaluation = findViewById(R.id.et_evaluation);
    mTvTextNum = findViewById(R.id.tv_text_num);
    btnTvEvaluation = findViewById(R.id.tv_evaluation);

    // The order here sets each tag's grid position and must list the same strings that initTag
    // maps.
    mTags = new ArrayList<>();
    mTags.add(getString(R.string.professional));
    mTags.add(getString(R.string.good_service_attitude));
    mTags.add(getString(R.string.very_patient));
    mTags.add(getString(R.string.nice));
    mTags.add(getString(R.string.very_satisfied));
    mTags.add(getString(R.string.reply_quickly));

    mAdapter = new Adapter();
    // Three columns, so the six tags fill two rows.
    mRvTags.setLayoutManager(new GridLayoutManager(this, 3));
    mRvTags.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();

    mEtEvaluation.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows how many characters are left out of 500; for example, 20 typed gives 480. The
        // count goes negative only if the layout lets more than 500 characters in.
        mTvTextNum.setText(getString(R.string.input_words_length_limit, 500 - s.length()));
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    mRatingBar.setOnRatingListener(new StarRatingBar.OnRatingListener() {
      @Override
      public void onRating(Object source, int rating) {
        num = rating;
      }
    });

    btnTvEvaluation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (num == -1) {
          toast(R.string.please_choose_star_level);
          return;
        }
        // Joins the codes of the selected tags in click order; for example, R.string.very_patient
        // then R.string.professional gives "3,1". If no tag was ever clicked, or all were
        // deselected, tagEvaluation stays the empty string.
        StringBuilder builder = new StringBuilder();
        String tagEvaluation = "";
        if (mAdapter.getChooseTags() != null) {
          for (String k : mAdapter.getChooseTags()) {
            builder.append((int) transition.get(k))
                .append(",");
          }
          if (builder.length() != 0) {
            // Drops the trailing comma.
            tagEvaluation = builder.substring(0, builder.length() - 1);
          }
        }

        // 咨询页面待评价进来
        if (consualtStatus == 0) {
          // Returns the evaluation to the caller instead of posting it. The constant 1s for type,
          // ctype and status match the arguments of the presenter call below.
          backDataIntent = new Intent();
          backDataIntent.putExtra(EXT_IS_REPLAY, doctorIsReplay);
          backDataIntent.putExtra(EXT_CID, cid);
          backDataIntent.putExtra(EXT_TYPE, 1);
          backDataIntent.putExtra(EXT_UID, SharedUtils.getString("key_user_id"));
          backDataIntent.putExtra(EXT_DID, did);
          backDataIntent.putExtra(EXT_CTYPE, 1);
          backDataIntent.putExtra(EXT_NUM, num);
          backDataIntent.putExtra(EXT_TAG, tagEvaluation);
          backDataIntent
              .putExtra(EXT_CONTENT, mEtEvaluation.getText().toString().trim());
          backDataIntent.putExtra(EXT_STATUS, 1);
          evaluationOver();

        } else {
          // evaluationOver runs only if the response reports success; otherwise the screen stays
          // open.
          mPresenter
              .evaluation(cid, 1, SharedUtils.getString("key_user_id"), did,
                  1, num, tagEvaluation,
                  mEtEvaluation.getText().toString().trim(),
                  1);
        }
      }
    });
  }

  @Override
  public void evaluationOver() {
    // Callers receive result code 200 on both paths.
    setResult(200, backDataIntent);
    finish();
  }

  /**
   * Renders each mTags entry as a clickable chip and keeps the selected strings in mChooseTags,
   * which stays null until the first click.
   */
  class Adapter extends RecyclerView.Adapter<Adapter.GirdHolder> {

    private ArrayList<String> mChooseTags;

    public ArrayList<String> getChooseTags() {
      return mChooseTags;
    }

    @Override
    public int getItemCount() {
      return mTags.size();
    }

    @Override
    public GirdHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View itemView = View.inflate(viewGroup.getContext(), R.layout.item_evaluation_slogan, null);
      return new GirdHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final GirdHolder holder, final int i) {
      // Only the text is bound here; a chip's selected styling changes only through its click
      // handler.
      holder.mTvTag.setText(mTags.get(i));

      holder.mTvTag.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles this tag. If it is already selected, it is removed and gets the empty
          // background with green text. Otherwise it is added and gets the full background with
          // white text. mChooseTags therefore keeps the tags in click order.
          if (mChooseTags == null) {
            mChooseTags = new ArrayList<String>();
          }

          boolean isChoose = false;
          if (mChooseTags.size() > 0) {
            for (int j = 0; j < mChooseTags.size(); j++) {
              if (mTags.get(i).equals(mChooseTags.get(j))) {
                isChoose = true;
                break;
              }
            }

            if (isChoose) {
              mChooseTags.remove(mTags.get(i));
              holder.mTvTag.setBackgroundResource(R.drawable.evaluation_slogan_bg_empty);
              holder.mTvTag.setTextColor(0xff1CAD76);
            } else {
              mChooseTags.add(mTags.get(i));
              holder.mTvTag.setBackgroundResource(R.drawable.evaluation_slogan_bg_full);
              holder.mTvTag.setTextColor(0xffffffff);
            }
          } else {
            mChooseTags.add(mTags.get(i));
            holder.mTvTag.setBackgroundResource(R.drawable.evaluation_slogan_bg_full);
            holder.mTvTag.setTextColor(0xffffffff);
          }
        }
      });
    }

    class GirdHolder extends RecyclerView.ViewHolder {

      TextView mTvTag;

      GirdHolder(View itemView) {
        super(itemView);
        mTvTag = itemView.findViewById(R.id.tv_tag);
      }
    }
  }
}
