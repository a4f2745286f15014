package com.garvefen.hp.http.bean.response;

import java.util.List;

/**
 * One page of ECG reports (ecgReportList).
 */
public class ECGReportInfo {
    private PageInfoBean pageInfo;
    private List<ECGReportItem> dataList;

    public PageInfoBean getPageInfo() {
        return pageInfo;
    }

    public List<ECGReportItem> getDataList() {
        return dataList;
    }

    /**
     * endPage is the last page; nextPage the page to request next.
     */
    public static class PageInfoBean {
        private int endPage;
        private int nextPage;

        public int getEndPage() {
            return endPage;
        }

        public int getNextPage() {
            return nextPage;
        }
    }

    /**
     * One report: reportUrl is the PDF to download, url its file name (may be empty).
     */
    public static class ECGReportItem {
        private String url;
        private String reportUrl;
        private String uploadTime;

        public String getUrl() {
            return url;
        }

        public String getReportUrl() {
            return reportUrl;
        }

        public String getUploadTime() {
            return uploadTime;
        }
    }
}
