package com.beltania.rednews;

import android.app.Activity;

/**
 * 文章详情页
 */
public class ArticleDetailActivity extends Activity {
}
