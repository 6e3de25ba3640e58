-- Sample book: three pages, base 1024 x 768. Page 2 has no text, so autoplay has to pass over it.
-- Run from book/ (readfile paths are relative to it).
BEGIN;

INSERT INTO books VALUES (1, 'The Little Red Kite', 'A small sample book.', 1024, 768, 1, '1.0');

INSERT INTO pages VALUES
  (1, 'page1', 1, 1024, 768, 1),
  (2, 'page2', 1, 1024, 768, 2),
  (3, 'page3', 1, 1024, 768, 3);

INSERT INTO filters VALUES
  (1, 'en',  'English',       1, 1),
  (2, 'de',  'Deutsch',       1, 2),
  (3, 'asl', 'Sign Language', 1, 3);

INSERT INTO filter_options (filter_id, key, is_on)
  SELECT f.id, k.column1, 1 FROM filters f,
    (VALUES ('has_autoplay'), ('swipe_to_read'), ('word_touchable'), ('letter_touchable')) k;
INSERT INTO filter_options (filter_id, key, is_on) VALUES (3, 'for_signlanguage', 1);

INSERT INTO elements (id, identifier, type, page_id, z_order, x, y, width, height) VALUES
  (101, 'p1_background',  1,   1,  0,    0,   0, 1024, 768),
  (102, 'p1_text_en',     300, 1, 30,  112, 600,  800, 120),
  (103, 'p1_text_de',     300, 1, 30,  112, 600,  800, 120),
  (109, 'p1_text_asl',    300, 1, 30,  112, 600,  800, 120),
  (104, 'p1_wind_loop',   100, 1,  1,    0,   0,   64,  64),
  (105, 'p1_kite_sound',  100, 1, 21,  420, 180,  180, 220),
  (107, 'p1_link_web',    500, 1, 50,   24,  24,  120,  60),
  (108, 'p1_link_clip',   500, 1, 50,   24, 100,  120,  60),
  (110, 'p1_kite',        1,   1, 20,  420, 180,  180, 220),
  (201, 'p2_background',  1,   2,  0,    0,   0, 1024, 768),
  (301, 'p3_background',  1,   3,  0,    0,   0, 1024, 768),
  (302, 'p3_text_en',     300, 3, 30,  112, 600,  800, 120),
  (303, 'p3_text_de',     300, 3, 30,  112, 600,  800, 120),
  (304, 'p3_kite_loop',   2,   3, 20,  160, 160,  180, 220),
  (305, 'p3_sun_play',    2,   3, 20,  700,  80,  160, 160),
  (306, 'p3_sign_button', 5001, 3, 51,  24,  24,  120,  60),
  (307, 'p3_sign_label',  1,   3, 50,   24,  24,  120,  60);
INSERT INTO elements (id, identifier, type, page_id, z_order, x, y, width, height, additional_info)
  VALUES (106, 'p1_video_holder', 201, 1, 40, 704, 24, 296, 222, 'min_button;top;right');

-- Texts: en, de and asl (page 3's en text is also shown for asl). The video holder and the Clip
-- link show in asl only; everything else shows in every filter.
INSERT INTO elements_filters
  SELECT e.id, f.id FROM elements e, filters f
  WHERE e.type <> 300 AND (e.id NOT IN (106, 108) OR f.name = 'asl');
INSERT INTO elements_filters VALUES (102, 1), (103, 2), (109, 3), (302, 1), (302, 3), (303, 2);

INSERT INTO assets (id, unique_id, identifier, type, width, height, duration, filename, content) VALUES
  (1,  1,  'BookSans',      'font/ttf',   0,   0,   0,   'BookSans.ttf',      readfile('media/BookSans.ttf')),
  (11, 11, 'p1_background', 'image/png',  128, 96,  0,   'p1_background.png', readfile('media/p1_background.png')),
  (12, 12, 'p2_background', 'image/png',  128, 96,  0,   'p2_background.png', readfile('media/p2_background.png')),
  (13, 13, 'p3_background', 'image/png',  128, 96,  0,   'p3_background.png', readfile('media/p3_background.png')),
  (14, 14, 'kite',          'image/png',  90,  110, 0,   'kite.png',          readfile('media/kite.png')),
  (15, 15, 'link_web',      'image/png',  120, 60,  0,   'link_web.png',      readfile('media/link_web.png')),
  (16, 16, 'link_clip',     'image/png',  120, 60,  0,   'link_clip.png',     readfile('media/link_clip.png')),
  (17, 17, 'sign_label',    'image/png',  120, 60,  0,   'sign_label.png',    readfile('media/sign_label.png')),
  (21, 21, 'p1_text_en',    'text/plain', 0,   0,   0,   'p1_en.txt',         CAST('The red kite flies.' AS BLOB)),
  (22, 22, 'p1_text_de',    'text/plain', 0,   0,   0,   'p1_de.txt',         CAST('Der rote Drachen fliegt.' AS BLOB)),
  (23, 23, 'p3_text_en',    'text/plain', 0,   0,   0,   'p3_en.txt',         CAST('The kite comes home.' AS BLOB)),
  (24, 24, 'p3_text_de',    'text/plain', 0,   0,   0,   'p3_de.txt',         CAST('Der Drachen kommt zurück.' AS BLOB)),
  (31, 31, 'p1_audio_en',   'audio/wav',  0,   0,   1.4, 'p1_en.wav',         readfile('media/text.wav')),
  (32, 32, 'p1_audio_de',   'audio/wav',  0,   0,   1.4, 'p1_de.wav',         readfile('media/text.wav')),
  (33, 33, 'p3_audio_en',   'audio/wav',  0,   0,   1.4, 'p3_en.wav',         readfile('media/text.wav')),
  (34, 34, 'p3_audio_de',   'audio/wav',  0,   0,   1.4, 'p3_de.wav',         readfile('media/text.wav')),
  (41, 41, 'wind',          'audio/wav',  0,   0,   1.0, 'wind.wav',          readfile('media/wind.wav')),
  (42, 42, 'kite_sound',    'audio/wav',  0,   0,   0.5, 'kite_sound.wav',    readfile('media/kite_sound.wav')),
  (51, 51, 'kite_frame1',   'image/png',  90,  110, 0,   'kite_frame1.png',   readfile('media/kite_frame1.png')),
  (52, 52, 'kite_frame2',   'image/png',  90,  110, 0,   'kite_frame2.png',   readfile('media/kite_frame2.png')),
  (53, 53, 'kite_frame3',   'image/png',  90,  110, 0,   'kite_frame3.png',   readfile('media/kite_frame3.png')),
  (54, 54, 'sun_frame1',    'image/png',  80,  80,  0,   'sun_frame1.png',    readfile('media/sun_frame1.png')),
  (55, 55, 'sun_frame2',    'image/png',  80,  80,  0,   'sun_frame2.png',    readfile('media/sun_frame2.png')),
  (56, 56, 'sun_frame3',    'image/png',  80,  80,  0,   'sun_frame3.png',    readfile('media/sun_frame3.png')),
  -- The app plays partial videos from the unpacked files, so these rows carry no content.
  (61, 61, 'partial_main',  'video/mp4',  64,  48,  1.0, 'partial_main.mp4',  NULL),
  (62, 62, 'partial_clip1', 'video/mp4',  64,  48,  1.0, 'partial_clip1.mp4', NULL),
  (71, 71, 'p1_thumb',      'image/png',  128, 96,  0,   'p1_thumb.png',      readfile('media/p1_thumb.png')),
  (72, 72, 'p2_thumb',      'image/png',  128, 96,  0,   'p2_thumb.png',      readfile('media/p2_thumb.png')),
  (73, 73, 'p3_thumb',      'image/png',  128, 96,  0,   'p3_thumb.png',      readfile('media/p3_thumb.png')),
  -- Letter sounds for a word's 1st, 3rd, 5th and 7th letter (see sub_texts below).
  (901, 901, 'letter1',      'audio/wav',  0,   0,   0.2, 'letter1.wav',       readfile('media/letter1.wav')),
  (902, 902, 'letter2',      'audio/wav',  0,   0,   0.2, 'letter2.wav',       readfile('media/letter2.wav')),
  (903, 903, 'letter3',      'audio/wav',  0,   0,   0.2, 'letter3.wav',       readfile('media/letter3.wav')),
  (904, 904, 'letter4',      'audio/wav',  0,   0,   0.2, 'letter4.wav',       readfile('media/letter4.wav'));

INSERT INTO elements_assets (element_id, asset_id, sort_order) VALUES
  (101, 11, 1), (110, 14, 1), (104, 41, 1), (105, 42, 1), (107, 15, 1), (108, 16, 1),
  (102, 21, 1), (102, 31, 2), (103, 22, 1), (103, 32, 2), (109, 21, 1), (109, 31, 2),
  (201, 12, 1), (301, 13, 1), (307, 17, 1),
  (302, 23, 1), (302, 33, 2), (303, 24, 1), (303, 34, 2),
  (304, 51, 1), (304, 52, 2), (304, 53, 3),
  (305, 54, 1), (305, 55, 2), (305, 56, 3);
INSERT INTO elements_assets VALUES
  (106, 61, 1, 'main_video'),
  (106, 62, 2, 'clip1');

INSERT INTO page_thumbs VALUES (1, 1, 71), (2, 2, 72), (3, 3, 73);
INSERT INTO page_thumbs_filters SELECT pt.id, f.id FROM page_thumbs pt, filters f;

-- Word timings: id = element id * 10 + word number. de words are shorter so that the per-page
-- autoplay query (longest timing sum) picks the en length, which the asl element has too.
-- id, element_id, name, start, duration, location, length, track_number, command
INSERT INTO text_timings VALUES
  (1021, 102, 'The',     0.1,  0.3,   0, 3, 1, NULL),
  (1022, 102, 'red',     0.4,  0.3,   4, 3, 1, NULL),
  (1023, 102, 'kite',    0.7,  0.3,   8, 4, 1, NULL),
  (1024, 102, 'flies',   1.0,  0.3,  13, 5, 1, NULL),
  (1091, 109, 'The',     0.1,  0.3,   0, 3, 1, NULL),
  (1092, 109, 'red',     0.4,  0.3,   4, 3, 1, NULL),
  (1093, 109, 'kite',    0.7,  0.3,   8, 4, 1, 'play;video;clip1'),
  (1094, 109, 'flies',   1.0,  0.3,  13, 5, 1, NULL),
  (1031, 103, 'Der',     0.1,  0.28,  0, 3, 1, NULL),
  (1032, 103, 'rote',    0.38, 0.28,  4, 4, 1, NULL),
  (1033, 103, 'Drachen', 0.66, 0.28,  9, 7, 1, NULL),
  (1034, 103, 'fliegt',  0.94, 0.28, 17, 6, 1, NULL),
  (3021, 302, 'The',     0.1,  0.3,   0, 3, 1, NULL),
  (3022, 302, 'kite',    0.4,  0.3,   4, 4, 1, NULL),
  (3023, 302, 'comes',   0.7,  0.3,   9, 5, 1, NULL),
  (3024, 302, 'home',    1.0,  0.3,  15, 4, 1, NULL),
  (3031, 303, 'Der',     0.1,  0.28,  0, 3, 1, NULL),
  (3032, 303, 'Drachen', 0.38, 0.28,  4, 7, 1, NULL),
  (3033, 303, 'kommt',   0.66, 0.28, 12, 5, 1, NULL),
  (3034, 303, 'zurück',  0.94, 0.28, 18, 6, 1, NULL);

-- One sound per word (asset id = timing id), one of four tones by word number.
INSERT INTO assets (id, unique_id, identifier, type, duration, filename, content)
  SELECT id, id, 'word_' || id, 'audio/wav', 0.3, 'word_' || id || '.wav',
         readfile('media/word' || (id % 10) || '.wav')
  FROM text_timings;

-- Word sub texts mirror the timings (same id, name and location).
INSERT INTO sub_texts (id, element_id, asset_id, name, location, length, command)
  SELECT id, element_id, id, name, location, length, command FROM text_timings;

-- Letters: id = word id * 10 + index; letters at even indexes have a sound, odd ones none (0).
WITH RECURSIVE letters(word_id, i) AS (
  SELECT id, 0 FROM text_timings
  UNION ALL
  SELECT word_id, i + 1 FROM letters JOIN text_timings t ON t.id = word_id WHERE i + 1 < t.length
)
INSERT INTO sub_texts (id, parent_sub_text_id, asset_id, name, location, length)
  SELECT word_id * 10 + i, word_id, CASE i % 2 WHEN 0 THEN 901 + i / 2 ELSE 0 END,
         substr(t.name, i + 1, 1), i, 1
  FROM letters JOIN text_timings t ON t.id = word_id
  ORDER BY word_id, i;

-- Each text: the book's font up to the third word, a font not in the book (the app falls back
-- to its own Times) from there; centred.
-- id, asset_id, location, length, font_id, font_name, font_size, line_spacing, color
INSERT INTO text_attributes VALUES
  (1, 21, 0,  8, 1, 'BookSans',   48, 1, '#000000'),
  (2, 21, 8, 11, 0, 'Times-Bold', 48, 1, '#1a237e'),
  (3, 22, 0,  9, 1, 'BookSans',   48, 1, '#000000'),
  (4, 22, 9, 15, 0, 'Times-Bold', 48, 1, '#1a237e'),
  (5, 23, 0,  9, 1, 'BookSans',   48, 1, '#000000'),
  (6, 23, 9, 11, 0, 'Times-Bold', 48, 1, '#1a237e'),
  (7, 24, 0, 12, 1, 'BookSans',   48, 1, '#000000'),
  (8, 24, 12, 13, 0, 'Times-Bold', 48, 1, '#1a237e');

INSERT INTO paragraph_attributes (id, asset_id, location, length, alignment) VALUES
  (1, 21, 0, 19, 2), (2, 22, 0, 24, 2), (3, 23, 0, 20, 2), (4, 24, 0, 25, 2);

-- id, element_id, can_play, can_stop, repeatable, priority, command
INSERT INTO basic_interactions VALUES
  (1, 107, 1, 0, 1, 0, 'http://www.example.com'),
  (2, 108, 1, 0, 1, 0, 'play;video;clip1'),
  (3, 304, 0, 0, 1, 0, NULL),
  (4, 305, 1, 1, 1, 0, NULL);

INSERT INTO audio_options (element_id, loop, auto_start) VALUES (104, 1, 0), (105, 0, 0);

-- id, element_id, frame_interval, loop, loop_interval, freezes_when_done (27 = 300 ms)
INSERT INTO animation_options VALUES
  (1, 304, 27, 1, 45, 0),
  (2, 305, 18, 0, 9, 0);

COMMIT;
VACUUM;
