-- Book database ("qbook" in the expansion file).
-- The app reads books, pages, elements, basic_interactions, animation_options, text_timings,
-- text_attributes and paragraph_attributes with SELECT * and by column position: keep the
-- column order. Columns that the app's joins name unqualified (page_id, z_order,
-- loading_priority, identifier, type, width, height, duration, scale, filename, sort_order,
-- additional_info, key, is_on, name) must stay in one table of each join.

CREATE TABLE books (
  id INTEGER PRIMARY KEY,
  title TEXT NOT NULL,
  description TEXT,
  base_width INTEGER NOT NULL,
  base_height INTEGER NOT NULL,
  version INTEGER NOT NULL,
  version_name TEXT NOT NULL
);

CREATE TABLE pages (
  id INTEGER PRIMARY KEY,
  identifier TEXT NOT NULL,
  book_id INTEGER NOT NULL REFERENCES books(id),
  base_width INTEGER NOT NULL,
  base_height INTEGER NOT NULL,
  page_number INTEGER NOT NULL
);

-- type: 1 image, 2 animation, 100 audio, 201 partial video holder, 300 text, 500 link,
-- 5001 sign language button. Position and size are in book base pixels.
CREATE TABLE elements (
  id INTEGER PRIMARY KEY,
  identifier TEXT NOT NULL,
  type INTEGER NOT NULL,
  page_id INTEGER NOT NULL REFERENCES pages(id),
  z_order INTEGER NOT NULL DEFAULT 0,
  x REAL NOT NULL,
  y REAL NOT NULL,
  width REAL NOT NULL,
  height REAL NOT NULL,
  rotation_angle REAL NOT NULL DEFAULT 0,
  loading_priority INTEGER NOT NULL DEFAULT 0,
  scale REAL NOT NULL DEFAULT 1,
  hidden INTEGER NOT NULL DEFAULT 0,
  additional_info TEXT NOT NULL DEFAULT ''
);

CREATE TABLE filters (
  id INTEGER PRIMARY KEY,
  name TEXT NOT NULL UNIQUE,
  description TEXT NOT NULL,
  language_filter INTEGER NOT NULL DEFAULT 0,
  sort_order INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE elements_filters (
  element_id INTEGER NOT NULL REFERENCES elements(id),
  filter_id INTEGER NOT NULL REFERENCES filters(id),
  PRIMARY KEY (element_id, filter_id)
);

-- key: has_page_video, word_touchable, letter_touchable, swipe_to_read, has_autoplay,
-- for_signlanguage; only is_on = 1 counts as on.
CREATE TABLE filter_options (
  id INTEGER PRIMARY KEY,
  filter_id INTEGER NOT NULL REFERENCES filters(id),
  key TEXT NOT NULL,
  is_on INTEGER NOT NULL
);

-- Joins use unique_id, content is read by id: every row holds the same value in both.
-- Content is read only where scale < 2.
CREATE TABLE assets (
  id INTEGER PRIMARY KEY,
  unique_id INTEGER NOT NULL UNIQUE,
  identifier TEXT NOT NULL,
  type TEXT NOT NULL,
  width REAL NOT NULL DEFAULT 0,
  height REAL NOT NULL DEFAULT 0,
  duration REAL NOT NULL DEFAULT 0,
  scale REAL NOT NULL DEFAULT 1,
  filename TEXT,
  additional_info TEXT NOT NULL DEFAULT '',
  content BLOB
);

-- additional_info names a video holder's videos ('main_video' or a play command's third field).
CREATE TABLE elements_assets (
  element_id INTEGER NOT NULL REFERENCES elements(id),
  asset_id INTEGER NOT NULL REFERENCES assets(unique_id),
  sort_order INTEGER NOT NULL DEFAULT 1,
  additional_info TEXT NOT NULL DEFAULT '',
  PRIMARY KEY (element_id, asset_id)
);

CREATE TABLE page_thumbs (
  id INTEGER PRIMARY KEY,
  page_id INTEGER NOT NULL REFERENCES pages(id),
  asset_id INTEGER NOT NULL REFERENCES assets(unique_id)
);

CREATE TABLE page_thumbs_filters (
  page_thumb_id INTEGER NOT NULL REFERENCES page_thumbs(id),
  filter_id INTEGER NOT NULL REFERENCES filters(id),
  PRIMARY KEY (page_thumb_id, filter_id)
);

-- One row per word of a text element; start and duration in seconds into its audio,
-- location and length in characters of the text.
CREATE TABLE text_timings (
  id INTEGER PRIMARY KEY,
  element_id INTEGER NOT NULL REFERENCES elements(id),
  name TEXT NOT NULL,
  start REAL NOT NULL,
  duration REAL NOT NULL,
  location INTEGER NOT NULL,
  length INTEGER NOT NULL,
  track_number INTEGER NOT NULL DEFAULT 1,
  command TEXT
);

-- Words (element_id set, no parent) and their letters (element_id NULL, parent = the word,
-- location relative to the word). asset_id 0 means no audio.
CREATE TABLE sub_texts (
  id INTEGER PRIMARY KEY,
  element_id INTEGER REFERENCES elements(id),
  parent_sub_text_id INTEGER REFERENCES sub_texts(id),
  asset_id INTEGER NOT NULL DEFAULT 0,
  name TEXT NOT NULL,
  location INTEGER NOT NULL,
  length INTEGER NOT NULL,
  track_number INTEGER NOT NULL DEFAULT 1,
  origin_x REAL NOT NULL DEFAULT 0,
  origin_y REAL NOT NULL DEFAULT 0,
  x REAL NOT NULL DEFAULT 0,
  y REAL NOT NULL DEFAULT 0,
  width REAL NOT NULL DEFAULT 0,
  height REAL NOT NULL DEFAULT 0,
  prerendered INTEGER NOT NULL DEFAULT 0,
  presentation_asset_id INTEGER NOT NULL DEFAULT 0,
  command TEXT
);
CREATE INDEX sub_texts_element ON sub_texts(element_id);
CREATE INDEX sub_texts_parent ON sub_texts(parent_sub_text_id);

-- font_id is the font asset's id (0 when the font is not in the book); font_size is in
-- pixels of a 768 pixel high screen.
CREATE TABLE text_attributes (
  id INTEGER PRIMARY KEY,
  asset_id INTEGER NOT NULL REFERENCES assets(id),
  location INTEGER NOT NULL,
  length INTEGER NOT NULL,
  font_id INTEGER NOT NULL DEFAULT 0,
  font_name TEXT NOT NULL,
  font_size REAL NOT NULL,
  line_spacing REAL NOT NULL DEFAULT 1,
  color TEXT
);

-- alignment: 0 left, 1 right, 2 centre, 3 justified.
CREATE TABLE paragraph_attributes (
  id INTEGER PRIMARY KEY,
  asset_id INTEGER NOT NULL REFERENCES assets(id),
  location INTEGER NOT NULL,
  length INTEGER NOT NULL,
  alignment INTEGER NOT NULL DEFAULT 0,
  indent_first_line INTEGER NOT NULL DEFAULT 0,
  indent_head INTEGER NOT NULL DEFAULT 0,
  indent_tail INTEGER NOT NULL DEFAULT 0
);

-- repeatable is read as "draggable"; command is a URL or play;video;<clip>.
CREATE TABLE basic_interactions (
  id INTEGER PRIMARY KEY,
  element_id INTEGER NOT NULL REFERENCES elements(id),
  can_play INTEGER NOT NULL DEFAULT 0,
  can_stop INTEGER NOT NULL DEFAULT 0,
  repeatable INTEGER NOT NULL DEFAULT 0,
  priority INTEGER NOT NULL DEFAULT 0,
  command TEXT
);

CREATE TABLE audio_options (
  id INTEGER PRIMARY KEY,
  element_id INTEGER NOT NULL REFERENCES elements(id),
  loop INTEGER NOT NULL DEFAULT 0,
  auto_start INTEGER NOT NULL DEFAULT 0
);

-- Intervals are in 1/90 s (9 = 100 ms).
CREATE TABLE animation_options (
  id INTEGER PRIMARY KEY,
  element_id INTEGER NOT NULL REFERENCES elements(id),
  frame_interval INTEGER NOT NULL,
  loop INTEGER NOT NULL DEFAULT 0,
  loop_interval INTEGER NOT NULL,
  freezes_when_done INTEGER NOT NULL DEFAULT 0
);
