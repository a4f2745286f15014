/*
 * Shows a list of PDF entries passed in as JSON and lets the user tick them by tapping rows. On
 * confirm it merges the ticked PDFs into one file under the PDF directory, ordered by ascending
 * start time, with every page of each source copied in order. The earliest entry's first page sets
 * the output page size. If the merged file exists it goes to a preview screen, and it is deleted
 * again when that screen returns. The adapter reads pdfList for rows and shares mChoosePdfs with
 * the merge step as the current selection.
 */
package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TXJ3BigFilePDFListActivity extends BaseActivity {

    /**
     * Intent extra key whose value must be a JSON array of BigFilePdfInfo; initData parses it with
     * Gson.
     */
    public static final String EXT_PDF_LIST = "ext_pdf_list";

    private RecyclerView mRvPdf;
    private PDFAdapter mAdapter;
    /**
     * Parsed from the intent extra in initData and read by the adapter for every row and for the
     * item count, so it must be non-null once the list binds.
     */
    private ArrayList<TXJ3BigEcgActivity.BigFilePdfInfo> pdfList;
    /**
     * Current selection: row taps add and remove entries, and morePdfTopdf sorts it by start time,
     * so tap order does not affect the output.
     */
    private ArrayList<TXJ3BigEcgActivity.BigFilePdfInfo> mChoosePdfs;


    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_txj3_big_file_pdf_list);
        initView();
        initData();
    }

    private void initView() {
        mRvPdf = findViewById(R.id.rv_pdf_list);
        // The activity itself is the listener; onClick filters on the confirm button's id.
        findViewById(R.id.tv_sure).setOnClickListener(TXJ3BigFilePDFListActivity.this);
    }

    private void initData() {
        String json = getIntent().getStringExtra(EXT_PDF_LIST);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // BigFilePdfInfo objects rather than generic maps.
        Type type = new TypeToken<ArrayList<TXJ3BigEcgActivity.BigFilePdfInfo>>() {
        }.getType();
        Gson gson = new Gson();
        pdfList = gson.fromJson(json, type);
        // Created before the adapter is attached because onBindViewHolder calls contains on it for
        // every row.
        mChoosePdfs = new ArrayList<>();
        mAdapter = new PDFAdapter();
        mRvPdf.setLayoutManager(new LinearLayoutManager(this));
        mRvPdf.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Confirm does nothing while no entry is selected.
        if (v.getId() == R.id.tv_sure && mChoosePdfs != null && !mChoosePdfs.isEmpty()) {
            // morePdfTopdf catches its own errors, so success is judged by whether the output file
            // exists afterwards; a failed merge deletes its partial file, so this check sees it
            // missing.
            morePdfTopdf(FileUtils.getPDFPath() + "/" + "testBigFile.pdf");
            if (!new File(FileUtils.getPDFPath() + "/" + "testBigFile.pdf").exists()) {
                toast(R.string.create_pdf_failed);
                return;
            }
            Intent intent = new Intent(this, sharePdqPortraitPreviewActivity.class);
            intent.putExtra("pdf_path",
                    FileUtils.getPDFPath() + "/" + "testBigFile.pdf");
            // onActivityResult deletes the merged file whatever request code or result comes back.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Writes every page of each selected PDF into descPdf, replacing any earlier file. Example:
     * entries with start times 300, 100 and 200 are copied in the order 100, 200, 300.
     */
    public void morePdfTopdf(String descPdf) {
        if (mChoosePdfs.size() <= 0) {
            return;
        }
        // Ascending by startTime; entries with equal times keep their relative order because
        // Collections.sort is stable.
        Collections.sort(mChoosePdfs, new Comparator<TXJ3BigEcgActivity.BigFilePdfInfo>() {
            @Override
            public int compare(TXJ3BigEcgActivity.BigFilePdfInfo o1, TXJ3BigEcgActivity.BigFilePdfInfo o2) {
                if (o1.startTime > o2.startTime) {
                    return 1;
                }
                if (o1.startTime < o2.startTime) {
                    return -1;
                }
                return 0;
            }
        });

        Document document = null;
        boolean merged = false;
        try {
            // The first page of the earliest entry fixes the page size given to the Document. This
            // reader is closed at once because each source is reopened inside the loop.
            PdfReader sizeReader = new PdfReader(mChoosePdfs.get(0).path);
            document = new Document(sizeReader.getPageSize(1));
            sizeReader.close();
            PdfCopy copy = new PdfCopy(document, new FileOutputStream(descPdf));
            // PdfCopy is bound to the document before open, and pages can only be added once it is
            // open.
            document.open();
            for (int i = 0; i < mChoosePdfs.size(); i++) {
                PdfReader reader = new PdfReader(mChoosePdfs.get(i).path);
                int pageCount = reader.getNumberOfPages();
                // iText numbers pages from 1, hence the inclusive loop up to pageCount.
                for (int j = 1; j <= pageCount; j++) {
                    document.newPage();
                    PdfImportedPage importedPage = copy.getImportedPage(reader, j);
                    copy.addPage(importedPage);
                }
                // Releases the copy's hold on this reader before closing it, so each source is
                // finished before the next one is opened.
                copy.freeReader(reader);
                reader.close();
            }
            // Set only after every source was copied; any exception leaves it false.
            merged = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // document is null only when reading the first PDF failed; otherwise closing it
            // finishes the output file.
            if (null != document) {
                document.close();
            }
            // A partial or empty output is removed so the caller can treat the file's existence as
            // the success signal.
            if (!merged) {
                new File(descPdf).delete();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code and result, so the merged file exists only while the preview
        // is shown.
        File pdfFile = new File(FileUtils.getPDFPath() + "/" + "testBigFile.pdf");
        if (pdfFile.exists()) {
            pdfFile.delete();
        }
    }

    class PDFAdapter extends RecyclerView.Adapter<PDFAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(TXJ3BigFilePDFListActivity.this).inflate(R.layout.list_item_txj3_big_pdf, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Each bind attaches a new listener capturing this position's entry, replacing the one
            // left from the row's previous item.
            TXJ3BigEcgActivity.BigFilePdfInfo pdfInfo = pdfList.get(i);
            viewHolder.tvStartTime.setText(DateUtils.getTimeString(pdfInfo.startTime, 1));
            viewHolder.checkBox.setChecked(mChoosePdfs.contains(pdfInfo));
            // The disabled box ignores direct taps, so only the row click changes it, keeping the
            // box and the selection list in step.
            viewHolder.checkBox.setEnabled(false);
            viewHolder.clAllItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box's current state decides whether the entry leaves or joins the
                    // selection.
                    if (viewHolder.checkBox.isChecked()) {
                        mChoosePdfs.remove(pdfInfo);
                        viewHolder.checkBox.setChecked(false);
                    } else {
                        mChoosePdfs.add(pdfInfo);
                        viewHolder.checkBox.setChecked(true);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return pdfList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout clAllItem;
            TextView tvStartTime;
            CheckBox checkBox;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvStartTime = itemView.findViewById(R.id.tv_start_Time);
                checkBox = itemView.findViewById(R.id.check_box);
                clAllItem = itemView.findViewById(R.id.cl_all_item);
            }
        }
    }
}
