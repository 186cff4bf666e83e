package com.draratro.android.pojo;

/**
 * 课程音频 (contentType 14): an audio post of a course.
 */
public class CourseContentItem extends AudioArticleContentItem {
}
